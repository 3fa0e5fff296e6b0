/*
 * Runs one subtask of a balance check or repair job, driven by the task record `taskInfo` that
 * every method reads from and writes back to. The constructor takes the id range, optional id set,
 * checkpoint and batch size from that record. `check()` either re-repairs ids saved by an earlier
 * check (mode "C") or scans ids in ascending batches through the subclass `checkData`. `repair()`
 * scans the same way through `repairData`. Subclasses supply the filters via
 * `handleFs`/`appendFs`. The shared `resultId` list collects defect ids, which `setResultId`
 * writes back as JSON together with a count.
 */
package kd.bos.bal.business.repair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.bal.business.archive.BalSpDataSplitManager;
import kd.bos.bal.business.archive.SpDataArchInfo;
import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.business.sparse.SparseDataLoader;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.BalUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

abstract class RepairBase {
    protected String taskMode;

    /**
     * Ids per batch, from the balance config. Each scan or re-repair loop calls the subclass once
     * this many ids have gathered.
     */
    protected final int batch;
    protected Long lastSuccessId;
    protected Collection<Object> resultId;  // 返回单据id，用于自动/手动修复
    protected String seqEntityName;
    protected String seqEntityTb;
    /**
     * Lower bound of the scanned id range. The constructor may narrow it with the parent task's
     * `idfrom`.
     */
    protected long fromId;
    /**
     * Upper bound of the scanned id range. The constructor may narrow it with the parent task's
     * `idto`.
     */
    protected long toId;
    /**
     * Extra query conditions built up by `appendFs`. Null means no extra condition.
     */
    protected QFilter otherFs;
    protected DynamicObject taskInfo;
    protected String opRange;
    /**
     * True only when the parent task's `oprange` is "A". It controls whether checkpoints are read
     * and saved.
     */
    protected final boolean isIncrement;
    protected RepairPoint point;
    protected BalConfig cfg;
    /**
     * When non-null, holds up to 1000 ids from the parent task's `idset_tag`. The loader then
     * queries only these ids.
     */
    protected Object[] idSet;
    /**
     * Construction time in milliseconds. It is stored as the time part of a saved checkpoint.
     */
    protected final long startTime;
    protected long minBillId;
    protected int limitPer;
    protected boolean checkArchBill;

    public void setTaskMode(String taskMode) {
		this.taskMode = taskMode;
	}

    /**
     * Sets `minBillId` only when archive info exists for the balance. Period limits apply only to
     * a per-period balance archived by period; otherwise `limitPer` and `checkArchBill` keep their
     * defaults.
     */
    protected void initSpDataArchInfo(BalanceTB bal) {
        SpDataArchInfo info = BalSpDataSplitManager.getSpDataArchInfo(bal.getName());
        if (info != null) {
            minBillId = info.getLimitId();
            if (bal.isPerBal() && info.isArchByPeriod()) {
                this.limitPer = info.getLimitPer();
                this.checkArchBill = true;
            }
        }
    }

	/**
	 * Reads the balance filter JSON from the parent repair row and builds it against the parent's
	 * balance entity. Returns null if the row is missing or either value is blank.
	 */
	protected QFilter parseBalFs() {
        QFilter fs = new QFilter("id", "=", taskInfo.getLong("parenttask.id"));
        DynamicObject info = QueryServiceHelper.queryOne("bal_check_repair",
                "balfsinfo_tag", fs.toArray());
        if (info == null) {
            return null;
        }
        return parseFs("parenttask.bal.id", info.getString("balfsinfo_tag"));
	}

    /**
     * Deserialises the saved `FilterCondition` and resolves it against the entity's metadata.
     * `buildFilter` must run before `getQFilter` returns a result.
     */
    private QFilter parseFs(String entityCol, String fsInfo) {
        String entity = taskInfo.getString(entityCol);
        if (StringUtils.isAnyBlank(entity, fsInfo)) {
            return null;

        }
        FilterCondition condition = SerializationUtils.fromJsonString(fsInfo, FilterCondition.class);
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
        FilterBuilder builder = new FilterBuilder(type, condition);
        builder.buildFilter();
        return builder.getQFilter();
    }

    /**
     * Same as `parseBalFs`, but reads `billfsinfo_tag` and resolves against the parent's bill
     * entity.
     */
    protected QFilter parseBillFs() {
        QFilter fs = new QFilter("id", "=", taskInfo.getLong("parenttask.id"));
        DynamicObject info = QueryServiceHelper.queryOne("bal_check_repair",
                "billfsinfo_tag", fs.toArray());
        if (info == null) {
            return null;
        }
        return parseFs("parenttask.bill.id", info.getString("billfsinfo_tag"));
    }

    /**
     * `isIncrement` must be set before `getPointInfo` runs, since the checkpoint is only loaded in
     * incremental mode. The batch size comes from the balance config loaded at the end.
     */
    RepairBase(DynamicObject taskInfo) {
        this.taskInfo = taskInfo;
        seqEntityName = taskInfo.getString("sparseseq.entity.id");
        seqEntityTb = taskInfo.getString("sparseseq.entitytb");
        fromId = taskInfo.getLong("fromid");
        toId = taskInfo.getLong("toid");
        lastSuccessId = taskInfo.getLong("lastsuccessid");
        opRange = taskInfo.getString("parenttask.oprange");
        isIncrement = "A".equals(opRange);
        // 非J、E类型且非增量范围时，取父任务开始、结束id字段
        String taskType = taskInfo.getString("parenttask.tasktype");
        // For task types "J" and "E", and for incremental runs, the parent range and id set are
        // ignored, so `idSet` stays null.
        if (!"J".equals(taskType) && !"E".equals(taskType) && !isIncrement) {
            long idFrom = taskInfo.getLong("parenttask.idfrom");
            long idTo = taskInfo.getLong("parenttask.idto");
            // The parent `idto` is raised by one unless it is zero, negative or `Long.MAX_VALUE`;
            // for example 500 becomes 501.
            if (idTo > 0 && idTo != Long.MAX_VALUE) {
                idTo = idTo + 1;
            }
            // The parent bounds can only shrink the range. For example, `fromId` 100 with `idfrom`
            // 50 stays 100, while `toId` 1000 with adjusted `idto` 501 becomes 501.
            if (idFrom > 0 && idFrom > fromId) {
                fromId = idFrom;
            }
            if (idTo > 0 && idTo < toId) {
                toId = idTo;
            }
            idSet = tryParseIdSet(taskInfo);
        }
        resultId = new ArrayList<>(16);
        this.point = getPointInfo();
        startTime = new Date().getTime();
        cfg = BalConfig.loadBalConfig(taskInfo.getString("parenttask.bal.id"));
        batch = cfg.getRepairDataBatch();
    }

    /**
     * Splits `idset_tag` on commas and passes at most 1000 entries, by the `maxSize` cap, to
     * `BalUtil.tryParseLong`. Repeated ids collapse in the set. An empty result returns null, so
     * the loader falls back to the plain range.
     */
    private Object[] tryParseIdSet(DynamicObject taskInfo) {
        QFilter fs = new QFilter("id", "=", taskInfo.getLong("parenttask.id"));
        DynamicObject info = QueryServiceHelper.queryOne("bal_check_repair",
                "idset_tag", fs.toArray());

        if (info == null) {
            return null;
        }
        String idStr = info.getString("idset_tag");

        if (StringUtils.isBlank(idStr)) {
            return null;
        }
        String[] ids = idStr.split(",");
        int maxSize = Math.min(ids.length, 1000);
        Set<Long> idSet = new HashSet<>(maxSize);

        BalUtil.tryParseLong(ids, idSet, maxSize);

        return idSet.isEmpty() ? null : idSet.toArray();

    }

    /**
     * Restores the `ids` array that an earlier check stored in `resultdata_tag`. A blank value
     * gives an empty list. Any parse failure, including a missing `ids` key, is logged and also
     * gives an empty list.
     */
    protected void initResultIds() {
        // 从任务结果数据中读取ID集合
        String dataStr = null;
        try {
            dataStr = taskInfo.getString("resultdata_tag");
            if (StringUtils.isBlank(dataStr)) {
                resultId = new ArrayList<>(16);
            } else {
                JSONObject returnData = JSON.parseObject(dataStr);
                JSONArray ids = returnData.getJSONArray("ids");
                resultId = new ArrayList<>(ids);
            }
        } catch (Throwable e) {
            BalLogUtil.error("initResultIds error : " + dataStr, e);
            resultId = new ArrayList<>(16);
        }
    }


    /**
     * Called first by `getAllIds`. Implementations add their conditions through `appendFs`.
     */
    protected abstract void handleFs();

    /**
     * Null filters are skipped. Otherwise each filter is ANDed onto what is already there; for
     * example appending A and then B gives A and B.
     */
    protected final void appendFs(QFilter fs) {
        if (fs != null) {
            otherFs = otherFs == null ? fs : otherFs.and(fs);
        }
    }

    /**
     * `handleFs` runs before `setParam2Task`, so the recorded parameters include the final
     * filters. The result is a `TreeSet`, so batches come out in ascending id order.
     */
    private TreeSet<Long> getAllIds() {
        handleFs();
        setParam2Task();
        SparseDataLoader loader = new SparseDataLoader(taskInfo, fromId, toId).setOtherFs(otherFs);

        if (idSet != null) {
            // 按指定的idSet查询稀疏数据
            loader.setIdSet(idSet);
        }
        return loader.getAllIds();
    }

    /**
     * `setResultId` sits in `finally`, so defects found before an exception are still written to
     * the task. The checkpoint is saved only when no exception escaped.
     */
    public void check() {
        try {
            if ("C".equals(taskMode)) {
                repair4Check();
            } else {
                checkData();
            }
        } finally {
            setResultId();
        }
		// 处理检查点信息,处于增量稀疏范围的检查才记录检查点
		savePointInfo();
    }

    /**
     * A checkpoint is written only for an incremental run in mode "A" with no defects and a
     * non-blank `pointkey`. Both parts take the larger of the new and previous values, so the
     * point never moves back; for example `lastsuccessid` 120 against a stored 150 keeps 150. The
     * row is saved in its own transaction, and any error is logged and swallowed.
     */
    protected void savePointInfo() {
        try {
            String pointKey = taskInfo.getString("pointkey");
            if (isIncrement && "A".equals(taskMode) && isResultEmpty() && StringUtils.isNotBlank(pointKey)) {
                long idPoint = taskInfo.getLong("lastsuccessid");

                RepairPoint pointInfo = new RepairPoint(idPoint, startTime);

                if (point != null) {
                    pointInfo.setIdPoint(Math.max(pointInfo.getIdPoint(), point.getIdPoint()));
                    pointInfo.setTimePoint(Math.max(pointInfo.getTimePoint(), point.getTimePoint()));
                }
                // 保存记录至指定点位
                QFilter fs = new QFilter("pointkey", "=", pointKey);
                DynamicObject info = BusinessDataServiceHelper.loadSingle("bal_check_repair_mark",
                        fs.toArray());
                if (info == null) {
                    info = BusinessDataServiceHelper.newDynamicObject("bal_check_repair_mark");
                    info.set("pointkey", pointKey);
                }
                info.set("modifydate", new Date());
                info.set("tasktype", getTaskType4Point());
                info.set("modifier", RequestContext.getOrCreate().getCurrUserId());
                info.set("pointinfo", pointInfo.toJsonStr());
                // 在独立事务中保存点位
                try (TXHandle tx = TX.requiresNew()) {
                    SaveServiceHelper.save(new DynamicObject[] { info });
                }
            }
        } catch (Throwable e) {
            BalLogUtil.error("savePointInfo error:", e);
        }
    }

    protected boolean isResultEmpty() {
        return resultId.isEmpty();
    }

    protected abstract String getTaskType4Point();

    /**
     * Builds a readable summary of range, filters, checkpoint and id-set size. It is stored in
     * `param_tag`.
     */
    protected String buildParamMsg() {
        String paramStr = String.format("fromId=%s, toId=%s, otherFs = [%s]", fromId, toId, otherFs);
        if (point != null) {
            paramStr += ", pointInfo=" + point;
        }
        paramStr += ", idSet.size=" + (idSet == null ? 0 : idSet.length);
        return paramStr;
    }

    private void setParam2Task() {
        taskInfo.set("param_tag", buildParamMsg());
    }

    /**
     * Stores the defect ids as `{"ids":[...]}`, or null when there are none. `defcount` always
     * equals the list size.
     */
    protected void setResultId() {
        if (!resultId.isEmpty()) {
            JSONObject param = new JSONObject();
            param.put("ids", resultId);
            taskInfo.set("resultdata_tag", param.toJSONString());
        } else {
            taskInfo.set("resultdata_tag", null);
        }
        taskInfo.set("defcount", resultId.size());
        taskInfo.set("resultdata", "");
    }

    /**
     * Re-repairs the stored defect ids in batches; with a batch of 100 and 250 ids, the calls get
     * 100, 100 and 50 ids. Afterwards `resultId` holds only the ids of failed batches, so
     * `defcount` shows what is still unrepaired.
     */
    protected void repair4Check() {
        initResultIds();
        List<Object> resultDatas = new ArrayList<>(batch);
        List<Object> failDatas = new ArrayList<>(batch);
        for (Object id : resultId) {
            resultDatas.add(id);
            if (resultDatas.size() >= batch) {
                innerRepair4Check(resultDatas, failDatas);
                resultDatas.clear();
            }
        }
        if (!resultDatas.isEmpty()) {
            innerRepair4Check(resultDatas, failDatas);
        }

        resultId = failDatas;
    }

    /**
     * A failing batch is logged, its ids are kept as failed, and the loop goes on to the next
     * batch. A repair record is saved whether the batch succeeded or not.
     */
    private void innerRepair4Check(List<Object> resultDatas, List<Object> failDatas) {
        boolean status = true;
        try {
            repair4Check(resultDatas);
        } catch (Throwable e) {
            status = false;
            failDatas.addAll(resultDatas);
            BalLogUtil.error("repair4Check error : ", e);
            taskInfo.set("errormsg_tag", BalLogUtil.parseMsg(e, 1600));
        }
        trySaveRepairRecord(resultDatas, status);
        taskInfo.set("repaired", "1");
    }

    /**
     * Uses a new transaction, so the record save does not depend on the caller's transaction. A
     * save failure rolls back only this record and is logged, not rethrown.
     */
    private void trySaveRepairRecord(List<?> dataIds, boolean status) {
        try (TXHandle tx = TX.requiresNew("trySaveRepairRecord")) {
            try {
                DynamicObject record = buildRepairRecord(dataIds, status);
                SaveServiceHelper.save(new DynamicObject[]{record});
            } catch (Exception e) {
                tx.markRollback();
                BalLogUtil.saveError("RepairBillSpData", "", "trySaveRepairRecord", e);
            }
        }
    }

    /**
     * Status "1" marks success and "2" failure. The ids are stored joined by commas.
     */
    protected DynamicObject buildRepairRecord(List<?> dataIds, boolean status) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bal_repair_record");
        record.set("task", taskInfo.getLong("parenttask.id"));
        record.set("subtaskid", taskInfo.getLong("id"));
        record.set("subtaskno", taskInfo.getString("taskno"));
        record.set("repaircount", dataIds.size());
        record.set("repairrecord_tag", StringUtils.join(dataIds, ","));
        record.set("creater", RequestContext.getOrCreate().getCurrUserId());
        record.set("status", status ? "1" : "2");
        return record;
    }

    protected abstract void repair4Check(List<?> dataIds);

    /**
     * Hook run before any ids are loaded. The default does nothing.
     */
    protected void checkUpdateRule() {
    }

    /**
     * After each batch, `lastsuccessid` is set to that batch's highest id. With batch 2 and ids 5,
     * 7, 9, the batches are {5,7}, setting 7, then {9}, setting 9.
     */
    protected void checkData() {
        checkUpdateRule();
        TreeSet<Object> batchIds = new TreeSet<>();
        TreeSet<Long> allIds = getAllIds();
        for (Long id : allIds) {
            batchIds.add(id);
            if (batchIds.size() >= batch) {
                checkData(batchIds);
                setLastSuccessId(batchIds.last());
                batchIds.clear();
            }
        }
        if (!batchIds.isEmpty()) {
            checkData(batchIds);
            setLastSuccessId(batchIds.last());
        }
    }

    protected abstract void checkData(TreeSet<Object> batchIds);


    /**
     * Same batching as `checkData`, calling `repairData` instead. It saves the checkpoint but does
     * not call `setResultId`.
     */
    public void repair() {
        checkUpdateRule();
        TreeSet<Object> batchIds = new TreeSet<>();
        TreeSet<Long> allIds = getAllIds();
        for (Long id : allIds) {
            batchIds.add(id);
            if (batchIds.size() >= batch) {
                repairData(batchIds);
                setLastSuccessId(batchIds.last());
                batchIds.clear();
            }
        }
        if (!batchIds.isEmpty()) {
            repairData(batchIds);
            setLastSuccessId(batchIds.last());
        }
        // 处理检查点信息,处于增量稀疏范围的检查才记录检查点
        savePointInfo();

    }

    protected abstract void repairData(TreeSet<Object> batchIds);

    public Collection<Object> getResult() {
        return resultId;
    }

    /**
     * Only updates the in-memory task record. `savePointInfo` later reads this value back as the
     * checkpoint id.
     */
    protected void setLastSuccessId(Object lastId) {
        taskInfo.set("lastsuccessid", lastId);
    }

    /**
     * Loads the stored checkpoint only for incremental runs with a `pointkey`. When no mark row
     * exists, null is passed to `buildRepairPoint`.
     */
    private RepairPoint getPointInfo() {
        RepairPoint pointInfo = null;
        String pointKey;
        // 处于增量稀疏范围时才读取检查点
        if (isIncrement && StringUtils.isNotBlank(pointKey = taskInfo.getString("pointkey"))) {
            QFilter fs = new QFilter("pointkey", "=", pointKey);
            DynamicObject info = QueryServiceHelper.queryOne("bal_check_repair_mark",
                    "pointinfo", fs.toArray());
            String infoStr = null == info ? null : info.getString("pointinfo");
            pointInfo = RepairPoint.buildRepairPoint(infoStr);
        }
        return pointInfo;
    }
}
