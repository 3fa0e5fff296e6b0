/*
 * Finds and repairs bills whose balance snapshot rows no longer match the bill data produced by
 * one update rule. The rule is loaded from the task's rule id, and the balance table comes from
 * that rule. checkData first claims the bills in the updating table inside a transaction that is
 * always rolled back, and then compares new and snapshot rows. Bills with a difference go into
 * resultId, and the base class can pass them to repairData or repair4Check. handleFs narrows the
 * scan range before any check runs.
 */
package kd.bos.bal.business.repair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.business.core.BalInnerUtil;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.IBalance;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IModifyTimeProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Repair task keyed by bill ids; every check and repair works through the single rule fixed in the
 * constructor.
 */
class RepairBillSpData extends RepairBase {

    /**
     * Null until getBalQtyCols first fills it, then reused for every row.
     */
    private Set<String> balQtyCol;
    private final BalanceTB balanceTB;
    private final UpdateRule rule;
    private final String appId;
    private final String occDb;
    /**
     * Number of zero-period candidates collected before one archive lookup is sent.
     */
    private int checkArchBatch = 1000;

    /**
     * Fails at once when the rule id is not in the rule cache, so every other method can use rule
     * and balanceTB without null checks.
     */
    public RepairBillSpData(DynamicObject taskInfo) {
        super(taskInfo);
        String ruleId = taskInfo.getString("rule.id");
        rule = UpdateRuleCache.getUpdateRuleFromCache(ruleId);
        if (rule == null) {
            throw new KDBizException(ResManager.loadKDString("规则解析失败：rule is null。", "RepairBillSpData_1", "bos-biz-balance"));
        }
        this.balanceTB = rule.getBalanceTB();
        // Bill ids with a difference, sized to the batch size of the base class.
        this.resultId = new HashSet<>(this.batch);

        // The app id and database route of the entity are written into every row that applyCheck
        // inserts.
        MainEntityType metadataType = MetadataServiceHelper.getDataEntityType(seqEntityName);
        this.appId = metadataType.getAppId();
        this.occDb = metadataType.getDBRouteKey();

        this.initSpDataArchInfo(balanceTB);
    }

    @Override
    protected String buildParamMsg() {
        String msg = super.buildParamMsg();
        msg += String.format(", ruleFs = [%s], updatedFs = [%s]", rule.getFilter(), BalInnerUtil.getRuleUpdatedFs(rule));
        msg += ", minBillId = " + minBillId;
        msg += ", limitPer = " + limitPer;
        return msg;
    }

    @Override
    protected void checkUpdateRule() {
        // Checking against a disabled rule is refused before any data is read.
        if (!rule.isEnable()) {
            throw new KDBizException(ResManager.loadKDString("规则不能是禁用的。", "RepairBillSpData_0", "bos-biz-balance"));
        }
    }

    @Override
    protected void checkData(TreeSet<Object> billIds) {
        // applyCheck inserts rows only to detect a unique-key clash with bills that are still
        // being updated; the forced rollback discards those rows whether the check succeeds or
        // not.
        try (TXHandle tx = TX.requiresNew("applyCheck").setRollback(true)) { // 始终回滚
            this.applyCheck(billIds);
            try (DataSet data = BalInnerUtil.getData4Check(rule, billIds, cfg.isEngineDistinctEntryId())) {
                // With checkArchBill set, differences that come from archived periods are filtered
                // out; otherwise every differing bill is kept.
                if (checkArchBill) {
                    this.checkData4LimitPer(data);
                } else {
                    this.checkData(data);
                }
            }
        }
        // Runs after the transaction has closed, so a stop or timeout never leaves the marker rows
        // behind.
        BalInnerUtil.checkStopTask(this.startTime, 30);
    }

    /**
     * Records every differing bill first, then removes the bills judged archived, so resultId
     * holds only differences outside archived data.
     */
    private void checkData4LimitPer(DataSet data) {
        Set<Object> archBills = new HashSet<>(8);
        List<ReCheckInfo> reCheckInfos = new ArrayList<>(8);
        for (Row row : data) {
            if (hasDef(row)) {//有差异
                Long billId = getBillId(row);
                this.resultId.add(billId);

                // Period value on the row, read from the period column of the balance table; null
                // skips the archive test and the bill stays in the result.
                Integer newPer = row.getInteger(balanceTB.getPeriodCol());
                if (checkArch(newPer, archBills, billId)){
                    // With limitPer 5, a period of 3 is ignored as archived, 5 or 7 stays a
                    // difference, and 0 needs a key lookup because it carries no period.
                    if (newPer > 0 && newPer < limitPer){
                        archBills.add(billId);
                    } else if (newPer == 0){
                        String key = BalInnerUtil.calKeyStr(row, rule.getUpdateKeyCol());
                        reCheckInfos.add(new ReCheckInfo(billId, key));
                        // When 1000 zero-period entries have built up, filterArchKeycol returns
                        // those it finds archived, and the list is cleared.
                        if (reCheckInfos.size() >= checkArchBatch){
                            archBills.addAll(RepairTaskUtil.filterArchKeycol(balanceTB, minBillId, reCheckInfos));
                            reCheckInfos.clear();
                        }
                    }
                }
            }
        }
        // Flushes the last partial batch so that candidates below the threshold are looked up too.
        if (!reCheckInfos.isEmpty()){
            archBills.addAll(RepairTaskUtil.filterArchKeycol(balanceTB, minBillId, reCheckInfos));
        }
        if (!archBills.isEmpty()){
            this.resultId.removeAll(archBills);
            BalLogUtil.warn("checkData4LimitPer, ignore bills = " + archBills);
        }
    }

    /**
     * True when a period is present and the bill is not already marked archived, so a known
     * archived bill is not queued again.
     */
    private boolean checkArch(Integer newPer, Set<Object> archBills, Long billId) {
        return newPer != null
                && !archBills.contains(billId)
                ;
    }

    /**
     * Plain check: a bill is added at most once, however many of its rows differ.
     */
    private void checkData(DataSet data) {
        for (Row row : data) {
            Long billId = getBillId(row);
            if (!this.resultId.contains(billId) && hasDef(row)) {
                this.resultId.add(billId);
            }
        }
    }

    /**
     * Builds one row per bill with a fresh global id; the create time is null and the transaction
     * id, creator and op flag are 0.
     */
    private void applyCheck(TreeSet<Object> billIds) {
        List<Object[]> billParams = new ArrayList<>(billIds.size());
        String ruleId = this.rule.getId();
        String billName = this.rule.getEntityNumber();
        long[] ids = DB.genGlobalLongIds(billIds.size());
        int i = 0;
        String instanceId = Instance.getInstanceId();
        for (Object billId : billIds) {
            // FID,FBILLID,FDB,FAPP,FBAL,FRULEID,FBILLENTITY,FCREATETIME,FTXID,FCREATERID,FINSTANCEID,FOPFLAG
            billParams.add(new Object[] {ids [i++], billId, this.occDb, this.appId, this.rule.getBalanceNo(), ruleId, billName, null, 0, 0, instanceId, 0});
        }
        try {
            DB.executeBatch(IBalance.BAL_DB, "INSERT INTO T_BAL_UPDATING (FID,FBILLID,FDB,FAPP,FBAL,FRULEID,FBILLENTITY,FCREATETIME,FTXID,FCREATERID,FINSTANCEID,FOPFLAG) VALUES (?,?,?,?,?,?,?,?,?,?,?,?) ", billParams);
        } catch (Throwable e) {
            // A unique-key violation means another update still holds one of these bills, so the
            // user is told to retry later; any other error is rethrown.
            if (BalLogUtil.isUniqueError(e)) {
                throw new KDBizException(ResManager.loadKDString("操作数据中还有余额更新业务暂未异步处理完毕，请几分钟后再重试，详情可查看更新中单据列表。", "RepairBillSpData_2", "bos-biz-balance"));
            }
            throw e;
        }
    }

    /**
     * Takes the bill id from the new side and falls back to the snapshot column when the new side
     * is empty, as for a deleted entry.
     */
    private Long getBillId(Row row) {
        Long billId = row.getLong("billid");
        if (billId == null) {
            billId = row.getLong(balanceTB.toOldSpCol("billid"));
        }
        return billId;
    }

    /**
     * A row differs when only the new entry exists (added), only the snapshot entry exists
     * (deleted), the update key changed, or any quantity is out of balance.
     */
    private boolean hasDef(Row row) {
        boolean hasNewData = row.getLong("entryid") != null;
        boolean hasOldData = row.getLong(balanceTB.toOldSpCol("entryid")) != null;
        return (hasNewData && !hasOldData // 新增数据
                || (!hasNewData && hasOldData) // 删除数据
                || isKeyColChanged(row) // updatekey变化
        ) || isQtyChanged(row); // qty变化
    }

    /**
     * The snapshot quantity counts as matching when it cancels the new one: new 5 and old -5 sum
     * to 0, so there is no difference; new 5 and old -3 sum to 2, so the row is flagged.
     */
    private boolean isQtyChanged(Row row) {
        for (String qtyCol : getBalQtyCols()) {
            if (row.getBigDecimal(qtyCol).add(row.getBigDecimal(balanceTB.toOldSpCol(qtyCol))).compareTo(BigDecimal.ZERO) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Quantity columns of the occupied, in, initial and out data types.
     */
    private Set<String> getBalQtyCols() {
        return balQtyCol == null ? (balQtyCol = balanceTB.getColsByDataType(BizDataType.OCC, BizDataType.IN, BizDataType.INIT, BizDataType.OUT)) : balQtyCol;
    }

    /**
     * Builds the key from the rule's update key columns and compares it with the stored snapshot
     * key through isTheSameKey.
     */
    private boolean isKeyColChanged(Row row) {
        String key = BalInnerUtil.calKeyStr(row, rule.getUpdateKeyCol());
        String oldKey = row.getString(balanceTB.toOldSpCol("keycol"));
        return !BalInnerUtil.isTheSameKey(balanceTB, key, oldKey, row);
    }

    @Override
    public void repairData(TreeSet<Object> billIds) {
        // Recreates snapshot data for the given bills from the rule.
        RepairTaskUtil.repairBillCreateSpData(rule, billIds);
    }

    @Override
    protected void handleFs() {
        // The scan never starts below minBillId.
        if (minBillId > this.fromId) {
            this.fromId = minBillId;
        }
        // Range "C" applies the bill filter; otherwise a recorded point limits the scan, by modify
        // time when the entity has a modify-time property and by id when it does not.
        if ("C".equals(this.opRange)) {// 单据范围
            this.appendFs(parseBillFs());
        } else if (this.point != null) {
            MainEntityType type = MetadataServiceHelper.getDataEntityType(seqEntityName);
            IModifyTimeProperty pro = type.getModifyTimeProperty();
            if (pro != null) {
                this.appendFs(new QFilter(pro.getName(), ">=", new Date(point.getTimePoint())));
            } else {
                this.fromId = Math.max(point.getIdPoint(), this.fromId);
            }
        }
        // Mode "B" starts after the last successful repair when that id is higher.
        if ("B".equals(this.taskMode)) {
            // 修复范围为从上次成功的修复任务至当前时间点
            this.fromId = lastSuccessId > fromId ? lastSuccessId : fromId;
        }
    }

    @Override
    protected void repair4Check(List<?> dataIds) {
        // Accepts the list and repairs it as a set, the same way repairData does.
        RepairTaskUtil.repairBillCreateSpData(this.rule, new HashSet<>(dataIds));
    }

    @Override
    protected DynamicObject buildRepairRecord(List<?> dataIds, boolean status) {
        // Adds the balance, rule and bill entity to the base record so the record names what was
        // repaired.
        DynamicObject record = super.buildRepairRecord(dataIds, status);
        record.set("bal", this.balanceTB.getName());
        record.set("rule", this.rule.getId());
        record.set("bill", this.rule.getEntityNumber());
        return record;
    }

    @Override
    protected String getTaskType4Point() {
        // Marks points recorded by this task as bill-snapshot points.
        return "B";
    }

    /**
     * Loads the result ids and sends at most 100 of them for a detail comparison.
     */
    void checkDetail() {
        this.initResultIds();
        // 最多取100条差异单据查看明细
        Set<Object> ids = new HashSet<>();
        for (Object id : this.resultId) {
            ids.add(id);
            if (ids.size() >= 100) {
                break;
            }
        }
        if (!ids.isEmpty()) {
            List<JSONObject> detail = BalRepairManager.checkDetail(this.rule, new HashSet<>(ids));
            // The detail is stored as JSON; with no differing ids the field is set to an empty
            // string.
            this.taskInfo.set("checdetail_tag", JSON.toJSONString(detail));
        } else {
            this.taskInfo.set("checdetail_tag", "");
        }
        this.taskInfo.set("checdetail", "");
    }
}
