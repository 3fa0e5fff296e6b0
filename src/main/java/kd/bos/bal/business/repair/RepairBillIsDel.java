/*
 * Finds bill IDs that still have status-A rows in a balance update-record table within an ID range
 * but whose bills no longer exist, and rolls back their balance effects through the matching
 * update rules. checkData queries distinct bill ID and name pairs, drops IDs still found in the
 * bill entity and archived bills, and keeps the non-empty groups in resultMap keyed by bill name.
 * repair runs checkData, then rolls back each group in batches of `batch` and advances the
 * checkpoint. repair4Check instead reloads resultMap from the JSON stored in resultdata_tag and
 * keeps only the IDs whose rollback failed.
 */
package kd.bos.bal.business.repair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 查找余额更新记录中对应单据已不存在的单据ID，按更新规则进行反更修复
 */
class RepairBillIsDel extends RepairBase {

    /**
     * Balance table ID from the parent task; it is used to load the BalanceTB and to look up
     * update rules.
     */
    private final String balName;
    /**
     * Optional rule ID; when not blank it narrows both the scan and the rules used for rollback.
     */
    private final String ruleId;
    private final String billName;
    /**
     * Bill name mapped to the IDs of bills found missing; buildResultMap keeps empty sets out of
     * it.
     */
    private Map<String, Set<Object>> resultMap;
    private BalanceTB bal;

    public RepairBillIsDel(DynamicObject taskInfo) {
        super(taskInfo);
        // A start ID of 0 is raised to 1.
        this.fromId = fromId == 0 ? 1 : fromId;
        this.balName = taskInfo.getString("parenttask.bal.id");
        this.billName = taskInfo.getString("bill.id");
        this.ruleId = taskInfo.getString("rule.id");
        // The rule is looked up once here so that a rule ID that cannot be resolved fails the task
        // at construction, before any scan.
        if (StringUtils.isNotBlank(this.ruleId)) {
            UpdateRule rule = UpdateRuleCache.getUpdateRuleFromCache(this.ruleId);
            if (rule == null) {
                throw new KDBizException(ResManager.loadKDString("规则解析失败：rule is null。", "RepairBillIsDel_0", "bos-biz-balance", new Object[0]));
            }
        }

        this.bal = BalanceTB.getBalanceTB(balName);
        initSpDataArchInfo(bal);
        this.resultMap = new HashMap<>();
    }

    @Override
    protected void checkData() {
        this.handleFs();
        this.taskInfo.set("param_tag", this.buildParamMsg());
        // An empty or inverted range queries nothing and leaves resultMap and the checkpoint
        // unchanged.
        if (fromId >= toId) {
            return;
        }
        String actualTb = this.taskInfo.getString("sparseseq.actualtb");
        String dbKey = this.taskInfo.getString("sparseseq.dbkey");

        SqlBuilder sql = new SqlBuilder();
        // DISTINCT gives one row per bill ID and name, however many update rows a bill has.
        sql.append("SELECT DISTINCT", new Object[0]).append("fbillid", new Object[0]).append(",", new Object[0]);
        sql.append("fbillname", new Object[0]).append("FROM", new Object[0]).append(actualTb, new Object[0]);
        sql.append("WHERE", new Object[0]).append("fbillid>=?", new Object[] {fromId});
        sql.append("AND", new Object[0]).append("fbillid<?", new Object[] {toId});
        if (this.idSet != null) {
            sql.append("AND", new Object[0]).appendIn("fbillid", this.idSet);
        }
        if (StringUtils.isNotBlank(billName)) {
            sql.append("AND", new Object[0]).append("fbillname=?", new Object[] {billName});
        }
        if (StringUtils.isNotBlank(ruleId)) {
            sql.append("AND", new Object[0]).append("fupdateruleid=?", new Object[] {ruleId});
        }

        sql.append("AND", new Object[0]).append("fstatus=?", new Object[] {"A"});

        // Starting at fromId means a scan with no rows sets the checkpoint to fromId rather than
        // moving it below the range.
        long maxId = fromId;
        Map<String, Set<Object>> tempResultMap = new HashMap<>(8);
        try(DataSet balData = DB.queryDataSet("CheckBillIsDel.check", DBRoute.of(dbKey), sql)) {
            RowMeta rowMeta = balData.getRowMeta();
            int billIdIdx = rowMeta.getFieldIndex("fbillid");
            int billNameIdx = rowMeta.getFieldIndex("fbillname");

            for (Row row : balData) {
                String tempName = row.getString(billNameIdx);
                long tempId = row.getLong(billIdIdx);
                // IDs are stored as boxed Long values, so the later removals, which also pass Long
                // values, match them by equality.
                tempResultMap.computeIfAbsent(tempName, name -> new HashSet<>()).add(tempId);

                maxId = Math.max(maxId, tempId);
            }
        }
        for (Map.Entry<String, Set<Object>> entry : tempResultMap.entrySet()) {
            // removeBillId shrinks each set in place, so tempResultMap then holds only IDs of
            // bills that are gone.
            removeBillId(entry.getKey(), entry.getValue());
        }
        filterArchBills(tempResultMap);

        this.resultMap = buildResultMap(tempResultMap);

        // The checkpoint moves to the highest scanned ID only when nothing needs repair; for
        // example, if rows reach ID 850 and every bill still exists, lastSuccessId becomes 850.
        if (this.isResultEmpty()) {
            this.setLastSuccessId(maxId);
        }
    }

    private void filterArchBills(Map<String, Set<Object>> billIdMap) {
        if (!this.checkArchBill) {
            return;
        }
        String actualTb = this.taskInfo.getString("sparseseq.actualtb");
        ArchBillHandle archHandle = new ArchBillHandle(bal, actualTb, limitPer, minBillId);

        for (Map.Entry<String, Set<Object>> entry : billIdMap.entrySet()) {
            String billName = entry.getKey();
            Set<Object> billIds = entry.getValue();
            if (billIds == null || billIds.isEmpty()) {
                continue;
            }

            // IDs that belong to archived bills are not deleted bills, so they are taken out of
            // the set in place and will not be rolled back.
            Set<Object> tempArchBill = archHandle.filterArchBillsByBillName(billIds, billName);
            if (!tempArchBill.isEmpty()) {
                // 过滤归档单据ID
                billIds.removeAll(tempArchBill);
                BalLogUtil.warn("filterArchBills, ignore billName = {}, ids = {}", billName, tempArchBill);
            }
        }
    }

    /**
     * Copies only the non-empty sets into a new map; the set instances themselves are shared, not
     * copied.
     */
    private Map<String, Set<Object>> buildResultMap(Map<String, Set<Object>> tempResultMap) {
        Map<String, Set<Object>> map = new HashMap<>(tempResultMap.size());
        for (Map.Entry<String, Set<Object>> entry : tempResultMap.entrySet()) {
            Set<Object> ids = entry.getValue();
            if (ids == null || ids.isEmpty()) {
                continue;
            }
            map.put(entry.getKey(), ids);
        }
        return map;
    }

    @Override
    protected boolean isResultEmpty() {
        return calDefCount(this.resultMap) == 0;
    }


    /**
     * A blank bill name is skipped, so all of its IDs stay counted as missing. Otherwise every ID
     * the bill entity still returns is removed, and what remains has no bill.
     */
    private void removeBillId(String billName, Set<Object> ids) {
        if (StringUtils.isNotBlank(billName)) {
            QFilter fs = new QFilter("id", "in", ids);
            try (DataSet billData = QueryServiceHelper.queryDataSet("CheckBillIsDel.check", billName, "id", fs.toArray(), null)) {
                for (Row row : billData) {
                    ids.remove(row.getLong("id"));
                }
            }
        }
    }

    @Override
    protected void setResultId() {
        // The result goes into resultdata_tag as JSON of bill name to ID array, which
        // initResultMap reads back. defcount is the total of IDs across all names, and resultdata
        // is cleared.
        int count = 0;
        if(isResultEmpty()) {
            this.taskInfo.set("resultdata_tag", null);
        } else {
            this.taskInfo.set("resultdata_tag", JSON.toJSONString(this.resultMap));
            count = calDefCount(resultMap);
        }
        this.taskInfo.set("defcount", count);
        this.taskInfo.set("resultdata", "");
    }

    private int calDefCount(Map<String, Set<Object>> resultMap) {
        int count = 0;
        for (Set<Object> ids : resultMap.values()) {
            count += ids.size();
        }
        return count;
    }

    @Override
    protected void repair4Check() {
        // Works from the stored JSON result, not from the state of a previous checkData call.
        this.initResultMap();

        Map<String, Set<Object>> idMap = new HashMap<>(8);
        for (Map.Entry<String, Set<Object>> entry : this.resultMap.entrySet()) {
            String billName = entry.getKey();
            Set<Object> ids = entry.getValue();
            // Collects the IDs of this bill name whose rollback fails; only these remain in
            // resultMap afterwards.
            Set<Object> failIds = new HashSet<>(200);
            List<Object> batchIds = new ArrayList<>(Math.min(this.batch, ids.size()));
            List<UpdateRule> rules = getUpdateRules(billName);

            for (Object id : ids) {
                batchIds.add(id);
                // IDs are flushed in fixed-size batches; with batch 200 and 450 IDs, the calls get
                // 200, 200 and 50 IDs.
                if (batchIds.size() >= this.batch) {
                    this.innerRepair4Check(billName, rules, batchIds, failIds);
                    batchIds.clear();
                }
            }
            if (!batchIds.isEmpty()) {
                this.innerRepair4Check(billName, rules, batchIds, failIds);
            }

            idMap.put(billName, failIds);
        }
        // IDs that were rolled back without error are dropped here, so the new result counts only
        // failures.
        this.resultMap = buildResultMap(idMap);
    }

    private List<UpdateRule> getUpdateRules(String billName) {
        List<UpdateRule> rules = UpdateRuleCache.getUpdateRule(this.balName, billName);
        // A null ruleId keeps every rule returned for the balance and bill name; otherwise only
        // the rule with that ID is kept.
        return rules.stream().filter(rule -> ruleId == null || rule.getId().equals(ruleId)).collect(Collectors.toList());
    }

    private void innerRepair4Check(String billName, List<UpdateRule> rules, List<Object> dataIds, Set<Object> failDatas) {
        // With no rule the whole batch counts as failed, and no repair record is saved and
        // repaired is not set.
        if(rules.isEmpty()) {
            // 没有可用规则，失败
            failDatas.addAll(dataIds);
            return;
        }

        boolean status = true;
        try {
            // Any Throwable marks the entire batch as failed and stores the error text, limited by
            // 1600, on the task instead of stopping the loop.
            RepairTaskUtil.repair4rollBack(rules, dataIds);
        }catch(Throwable e) {
            status = false;
            failDatas.addAll(dataIds);
            BalLogUtil.error("repair4Check error : ", e);
            this.taskInfo.set("errormsg_tag", BalLogUtil.parseMsg(e, 1600));
        }
        // A record is saved for both outcomes, with status telling success from failure.
        this.trySaveRepairRecord(billName, dataIds, status);
        this.taskInfo.set("repaired", "1");
    }


    private void trySaveRepairRecord(String billName, List<?> dataIds, boolean status) {
        // A new transaction keeps the record save apart from the surrounding one; a save error
        // rolls back only this record and is logged, not thrown.
        try(TXHandle tx = TX.requiresNew("trySaveRepairRecord")) {
            try{
                DynamicObject record = buildRepairRecord(dataIds, status);
                record.set("bal", balName);
                record.set("rule", ruleId);
                record.set("bill", billName);

                SaveServiceHelper.save(new DynamicObject[]{record});
            }catch(Exception e){
                tx.markRollback();
                BalLogUtil.saveError("RepairBillIsDel", "", "trySaveRepairRecord", e);
            }
        }
    }

    private void initResultMap() {
        String dataStr = null;
        Map<String, Set<Object>> idMap = new HashMap<>();
        try {
            dataStr = this.taskInfo.getString("resultdata_tag");
            if (StringUtils.isNotBlank(dataStr)) {
                JSONObject returnData = JSON.parseObject(dataStr);
                for (String billName : returnData.keySet()) {
                    JSONArray ids = returnData.getJSONArray(billName);
                    // A key named ids is filed under the task's own bill name; any other key is
                    // taken as the bill name itself.
                    if("ids".equals(billName)) {
                        idMap.put(this.billName, new HashSet<>(ids.toJavaList(Long.class)));
                    } else {
                        idMap.put(billName, new HashSet<>(ids.toJavaList(Long.class)));
                    }
                }
            }
        } catch (Throwable e) {
            // A parse error is logged and leaves whatever was read so far, possibly an empty map.
            BalLogUtil.error("initResultIds error : " + dataStr, e);
        }
        this.resultMap = buildResultMap(idMap);
    }

    @Override
    protected void repair4Check(List<?> dataIds) {
        throw new UnsupportedOperationException("repair4Check not implemented yet, because can not use.");
    }

    @Override
    protected void repairData(TreeSet<Object> dataIds) {
        throw new UnsupportedOperationException("repairData not implemented yet, because can not use.");
    }

    @Override
    protected void checkData(TreeSet<Object> dataIds) {
        throw new UnsupportedOperationException("checkData not implemented yet, because can not use.");
    }

    @Override
    public Collection<Object> getResult() {
        throw new UnsupportedOperationException("can not use getResult, you can use getResultMap.");
    }

    /**
     * Unlike innerRepair4Check, errors here propagate to repair, no repair record is written, and
     * an empty rule list skips the batch silently.
     */
    private void innerRepairData(List<UpdateRule> rules, Collection<Object> ids) {
        if (!rules.isEmpty()) {
            RepairTaskUtil.repair4rollBack(rules, ids);
        }
    }

    @Override
    protected String buildParamMsg() {
        String msg = super.buildParamMsg();
        // Adds the minimum bill ID to the parameter text that checkData stores in param_tag.
        msg += ", minBillId = " + minBillId;
        return msg;
    }

    @Override
    public void repair() {
        this.checkData();

        if(!this.isResultEmpty()) {
            for (Map.Entry<String, Set<Object>> entry : this.resultMap.entrySet()) {
                String billName = entry.getKey();
                Set<Object> billIds = entry.getValue();
                List<Object> ids = new ArrayList<>(Math.min(this.batch, billIds.size()));
                List<UpdateRule> rules = getUpdateRules(billName);
                for (Object billId : billIds) {
                    ids.add(billId);
                    if (ids.size() >= this.batch) {
                        this.innerRepairData(rules, ids);
                        ids.clear();
                    }
                }
                if (!ids.isEmpty()) {
                    this.innerRepairData(rules, ids);
                }
                // Each set is emptied after its batches run, and the map is cleared after the
                // loop, so resultMap is empty when repair finishes normally.
                billIds.clear();
            }
            this.resultMap.clear();
        }

        // The checkpoint moves to toId only for a bounded, non-empty range; a toId of
        // Long.MAX_VALUE leaves it where checkData put it.
        if(fromId < toId && toId < Long.MAX_VALUE) {
            this.setLastSuccessId(toId);
        }
        this.savePointInfo();
    }

    @Override
    protected void handleFs() {
        if(this.point != null) {
            // The start becomes the largest of fromId, the saved point and minBillId; with fromId
            // 1, point 500 and minBillId 800 the scan starts at 800.
            this.fromId =  Math.max(this.point.getIdPoint(), this.fromId);
        }

        if(this.minBillId > this.fromId) {
            this.fromId = this.minBillId;
        }

        if("B".equals(this.taskMode)) {
            // 任务模式为B时，从上次成功的位置继续
            fromId = lastSuccessId > fromId ? lastSuccessId : fromId;
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, Set<Object>> getResultMap() {
        return resultMap;
    }

    @Override
    protected String getTaskType4Point() {
        // Marks saved points as belonging to this task type.
        return "D";
    }
}
