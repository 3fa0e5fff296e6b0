/*
 * Splits balance-table check and repair jobs into subtasks and then runs each subtask by its task
 * type code. addTask resolves the parent task's rules or balance table and gets the physical
 * tables from BalTaskUtil.getXdbs. It creates one RepairTask per table, each bounded by an id
 * window computed in setLimitIdInfo. handleTaskMsg later gets each subtask's taskInfo. Check types
 * call a Repair* helper's check and set status from whether it found anything, repair types call
 * repair and set status "F", and type E deletes snapshot rows directly. getTaskKey gives a check
 * type and its repair type the same key, which is used for the consumer lock and, when oprange is
 * "A", for pointkey.
 */
package kd.bos.bal.business.repair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.business.core.BalInnerUtil;
import kd.bos.bal.business.core.BalSparseTaskHandle;
import kd.bos.bal.business.sparse.SparseSeqParam;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.BalTaskUtil;
import kd.bos.bal.common.BalUtil;
import kd.bos.bal.common.TaskMsg;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 余额表检查修复任务处理类
 */
class RepairTaskHandle extends BalSparseTaskHandle {


    protected RepairTaskHandle() {
        super("bal_check_repair", "bal_check_repair_task", "1");
    }

    @Override
    protected void handleTaskMsg(TaskMsg msg, DynamicObject taskInfo) {
        // getTaskKey runs before dispatch and throws KDBizException for an unsupported task type,
        // so such a subtask fails here and never reaches the silent default branch below.
        this.setPointKey(taskInfo, this.getTaskKey(taskInfo));
        String taskType = taskInfo.getString("parenttask.tasktype");
        switch (taskType) {
            case "A":
                this.checkBalKeyCol(taskInfo, msg);
                break;
            case "B":
                this.checkBillSpData(taskInfo, msg);
                break;
            case "D":
                this.checkBillIsDel(taskInfo, msg);
                break;
            case "J":
                this.checkRuleDisable( taskInfo, msg);
                break;
            case "C":
                this.checkSpDataSumBal(taskInfo, msg);
                break;
            case "E":
                this.clearSpData( taskInfo, msg);
                break;
            case "F":
                this.repairBalKeyCol(taskInfo, msg);
                break;
            case "G":
                this.repairBillSpData(taskInfo, msg);
                break;
            case "I":
                this.repairBillIsDel(taskInfo, msg);
                break;
            case "H":
                this.repairSpDataSumBal(taskInfo, msg);
                break;
            default:
        }
    }

    private void checkRuleDisable(DynamicObject taskInfo, TaskMsg msg) {
        RepairRuleDisable repairRule = new RepairRuleDisable(taskInfo);
        repairRule.setTaskMode(msg.getMode());
        repairRule.check();
        this.updateTaskInfo(msg, taskInfo, repairRule.isResultEmpty());
    }

    /**
     * Status is set to "F" only after repair returns normally; if repair throws, this method
     * leaves the status unchanged.
     */
    private void repairSpDataSumBal(DynamicObject taskInfo, TaskMsg msg) {
        RepairSpDataSumBal repairSpDate = new RepairSpDataSumBal(taskInfo);
        repairSpDate.setTaskMode(msg.getMode());
        repairSpDate.repair();
        taskInfo.set("status", "F");
    }

    private void repairBillIsDel(DynamicObject taskInfo, TaskMsg msg) {
        RepairBillIsDel repairBill = new RepairBillIsDel(taskInfo);
        repairBill.setTaskMode(msg.getMode());
        repairBill.repair();
        taskInfo.set("status", "F");
    }

    private void repairBillSpData(DynamicObject taskInfo, TaskMsg msg) {
        RepairBillSpData repairSpData = new RepairBillSpData(taskInfo);
        repairSpData.setTaskMode(msg.getMode());
        repairSpData.repair();
        taskInfo.set("status", "F");
    }

    private void repairBalKeyCol(DynamicObject taskInfo, TaskMsg msg) {
        RepairKeyCol repairKeyCol = new RepairKeyCol(taskInfo);
        repairKeyCol.setTaskMode(msg.getMode());
        repairKeyCol.repair();
        taskInfo.set("status", "F");
    }

    /**
     * Deletes snapshot rows with fstatus "B" whose fid lies in the half-open range [fromId, toId).
     * In mode "B" the range resumes from lastsuccessid. For example, fromid 1000, toid 2000 and
     * lastsuccessid 1500 delete [1500, 2000). With lastsuccessid 2000 nothing is deleted, but
     * status still becomes "F".
     */
    private void clearSpData(DynamicObject taskInfo, TaskMsg msg) {
        long fromId = taskInfo.getLong("fromid");
        long toId = taskInfo.getLong("toid");
        if ("B".equals(msg.getMode())){
            long lastSuccessId = taskInfo.getLong("lastsuccessid");
            fromId = Math.max(fromId, lastSuccessId);
        }

        // param_tag records the effective range after the resume adjustment, not the range
        // originally stored.
        String paramStr = String.format("fromId=%s,toId=%s", fromId, toId);
        taskInfo.set("param_tag", paramStr);
        if (toId > fromId) {
            DBRoute db = DBRoute.of(taskInfo.getString("sparseseq.dbkey"));
            String entityTb = taskInfo.getString("sparseseq.entitytb");
            String actualTb = taskInfo.getString("sparseseq.actualtb");
            // When the physical table is the snapshot table itself, one ranged DELETE is enough.
            // Otherwise the matching FIDs are read from the physical table and deleted by id from
            // entityTb with a batch statement.
            if (actualTb.equals(entityTb)) {
                SqlBuilder sql = new SqlBuilder();
                sql.append("DELETE FROM" , new Object[0]).append(actualTb, new Object[0]).append("WHERE" , new Object[0]);
                sql.append("fid>=?" , new Object[]{fromId});
                sql.append("AND", new Object[0]).append("fid<?", new Object[]{toId});
                sql.append("AND", new Object[0]).append("fstatus=?", new Object[]{"B"});
                // The delete runs inside a transaction opened with TX.requiresNew, separate from
                // any transaction the caller holds.
                try(TXHandle tx = TX.requiresNew("clearSpData")) {
                    DB.execute(db,sql);
                }
            } else {
                SqlBuilder sql = new SqlBuilder();
                sql.append("SELECT FID FROM", new Object[0]).append(actualTb, new Object[0]).append("WHERE", new Object[0]);
                sql.append("fid>=?", new Object[]{fromId});
                sql.append("AND", new Object[0]).append("fid<?", new Object[]{toId});
                sql.append("AND", new Object[0]).append("fstatus=?", new Object[]{"B"});
                // All ids are collected and the DataSet is closed before the batch delete starts,
                // so reading and writing never overlap.
                List<Object[]> idParam = new ArrayList<>(128);
                try (DataSet spData = DB.queryDataSet("clearSpData", db, sql);) {
                    int idx = spData.getRowMeta().getFieldIndex("FID");
                    for (Row row : spData) {
                        idParam.add(new Object[]{row.getLong(idx)});
                    }
                }
                if (!idParam.isEmpty()) {
                    try(TXHandle tx = TX.requiresNew("clearSpData");) {
                        DB.executeBatch(db, "DELETE FROM " + entityTb + " WHERE FID = ? ", idParam);
                    }
                }
            }
            // lastsuccessid moves to toId only after the deletes above have returned, so a later
            // mode "B" run starts past this range.
            taskInfo.set("lastsuccessid", toId);
        }
        taskInfo.set("status", "F");
    }

    private void checkSpDataSumBal(DynamicObject taskInfo, TaskMsg msg) {
        RepairSpDataSumBal repairSpData = new RepairSpDataSumBal(taskInfo);
        repairSpData.setTaskMode(msg.getMode());
        repairSpData.check();
        this.updateTaskInfo(msg, taskInfo, repairSpData.isResultEmpty());
    }

    private void checkBillIsDel(DynamicObject taskInfo, TaskMsg msg) {
        RepairBillIsDel repairBill = new RepairBillIsDel(taskInfo);
        repairBill.setTaskMode(msg.getMode());
        repairBill.check();
        this.updateTaskInfo(msg, taskInfo, repairBill.isResultEmpty());
    }

    /**
     * Mode "D" only produces detail output and leaves status alone. Other modes first clear the
     * previous detail fields, then run check and set status from its result.
     */
    private void checkBillSpData(DynamicObject taskInfo, TaskMsg msg) {
        RepairBillSpData repairSpData = new RepairBillSpData(taskInfo);
        repairSpData.setTaskMode(msg.getMode());
        if ("D".equals(msg.getMode())) {
            repairSpData.checkDetail();
        } else {
            taskInfo.set("checdetail_tag", null);
            taskInfo.set("checdetail", "");
            repairSpData.check();
            this.updateTaskInfo(msg, taskInfo, repairSpData.isResultEmpty());
        }
    }

    private void checkBalKeyCol(DynamicObject taskInfo, TaskMsg msg) {
        RepairKeyCol repairKeyCol = new RepairKeyCol(taskInfo);
        repairKeyCol.setTaskMode(msg.getMode());
        repairKeyCol.check();
        this.updateTaskInfo(msg, taskInfo , repairKeyCol.isResultEmpty());
    }

    /**
     * An empty result sets status "D" and a non-empty one sets "C". The exception is a mode "C"
     * message on a task already in status "E", which keeps "E". For example, mode "A" with status
     * "E" still becomes "D" or "C".
     */
    private void updateTaskInfo(TaskMsg msg, DynamicObject taskInfo, boolean resultEmpty) {
        String status = taskInfo.getString("status");
        if (resultEmpty) {
            status = isRepairError(msg, status) ? status: "D";
        } else {
            status = isRepairError(msg, status)? status: "C";
        }
        taskInfo.set("status", status);
    }

    private boolean isRepairError(TaskMsg msg, String status) {
        return "C".equals(msg.getMode()) && "E".equals(status);
    }

    @Override
    protected String getLockKey4Consumer(TaskMsg msg, DynamicObject taskInfo) {
        // Because check and repair types map to the same task key, a check and its repair over the
        // same table range and rule or bill share one lock key.
        return "bal_" + this.getTaskKey(taskInfo);
    }

    /**
     * pointkey is written only when the parent task's oprange is "A"; for other ranges the field
     * is left as it was.
     */
    private void setPointKey(DynamicObject taskInfo, String key) {
        String opRange = taskInfo.getString("parenttask.oprange");
        if ("A".equals(opRange)) {
            taskInfo.set("pointkey", key);
        }
    }

    /**
     * The key is a prefix, the sparse sequence id and fromid, with the rule id appended for types
     * B/G/J and the bill id for types D/I. For example, type G with sparseseq.id 7, fromid 0 and
     * rule id R gives "B_7_0_R", the same key as type B. Type E uses prefix "F_" and type J uses
     * "E_", so the prefix does not always match the type letter.
     */
    private String getTaskKey(DynamicObject taskInfo) {
        String taskType = taskInfo.getString("parenttask.tasktype");
        String seqInfo =  taskInfo.getString("sparseseq.id")+'_'
                + taskInfo.getLong("fromid");
        String billId = taskInfo.getString("bill.id");
        String ruleId = taskInfo.getString("rule.id");
        switch (taskType) {
            case "A":
            case "F":
                return "A_" + seqInfo;
            case "B":
            case "G":
                return "B_" + seqInfo + '_' + ruleId;
            case "C":
            case "H":
                return "C_" + seqInfo;
            case "D":
            case "I":
                return "D_" + seqInfo + '_' + billId;
            case "E":
                return "F_" + seqInfo;
            case "J":
                return "E_" + seqInfo + '_' + ruleId;
            default:
                throw new KDBizException("taskType: " + taskType + " not support");
        }
    }

    /**
     * Each repair type builds exactly the same subtasks as its check type; only handleTaskMsg
     * treats them differently.
     */
    @Override
    protected void addTask(DynamicObject parentTask) {
        String taskType = parentTask.getString("tasktype");
        switch (taskType) {
            case "A":
                addCheckBalKeyCol(parentTask);
                break;
            case "F":
                addRepairBalKeyCol(parentTask);
                break;
            case "B":
                addCheckBillCreateSpData(parentTask);
                break;
            case "G":
                addRepairBillCreateSpData(parentTask);
                break;
            case "C":
                addCheckSpDataSumBal(parentTask);
                break;
            case "H":
                addRepairSpDataSumBal(parentTask);
                break;
            case "D":
                addCheckBillIsDel(parentTask);
                break;
            case "I":
                addRepairBillIsDel(parentTask);
                break;
            case "J":
                addCheckRuleDisable(parentTask);
                break;
            case "E":
                addClearSpData(parentTask);
                break;
            default:
        }
    }

    private void addRepairSpDataSumBal(DynamicObject parentTask) {
        this.addCheckSpDataSumBal(parentTask);
    }

    private void addRepairBillIsDel(DynamicObject parentTask) {
        this.addCheckBillIsDel(parentTask);
    }

    private void addRepairBillCreateSpData(DynamicObject parentTask) {
        this.addCheckBillCreateSpData(parentTask);
    }

    private void addRepairBalKeyCol(DynamicObject parentTask) {
        this.addCheckBalKeyCol(parentTask);
    }

    private void addCheckBalKeyCol(DynamicObject parentTask) {
        this.buildTasksByBal(parentTask);
    }


    /**
     * One set of per-table subtasks is built for each enabled rule; disabled rules are skipped
     * here and handled only by type J.
     */
    private void addCheckBillCreateSpData(DynamicObject parentTask) {
        List<UpdateRule> rules = this.parseRuleFromParentTask(parentTask);
        for (UpdateRule rule : rules) {
            if(rule.isEnable()) {
                this.buildTasksByBill(parentTask, rule);
            }
        }
    }

    /**
     * Scans the balance's snapshot table ranged by fbillid, carrying the parent task's bill and
     * rule ids into each subtask.
     */
    private void addCheckBillIsDel(DynamicObject parentTask) {
        String balName = parentTask.getString("bal.id");
        String billName = parentTask.getString("bill.id");
        String ruleId = parentTask.getString("updaterule.id");
        BalanceTB bal = BalanceTB.getBalanceTB(balName);
        this.buildTaskBySpTb(parentTask, bal, ruleId, billName, "fbillid");
    }

    private void addCheckSpDataSumBal(DynamicObject parentTask) {
        this.buildTasksByBal(parentTask);
    }

    /**
     * Scans the snapshot table ranged by fid with no rule or bill, which matches clearSpData's
     * fid-based delete.
     */
    private void addClearSpData(DynamicObject parentTask) {
        String balName = parentTask.getString("bal.id");
        BalanceTB bal = BalanceTB.getBalanceTB(balName);
        this.buildTaskBySpTb(parentTask, bal,null, null,"fid");
    }

    /**
     * Only disabled rules get subtasks here, each scanning that rule's balance snapshot table by
     * fbillid.
     */
    private void addCheckRuleDisable(DynamicObject parentTask) {
        List<UpdateRule> rules = this.parseRuleFromParentTask(parentTask);
        for ( UpdateRule rule : rules) {
            if(!rule.isEnable()){
                this.buildTaskBySpTb(parentTask, rule.getBalanceTB(), rule.getId(), rule.getEntityNumber(), "fbillid");
            }
        }
    }

    /**
     * 构建任务（基于实体）：单据\余额
     * @param entityName 实体标识
     * @param parentTask 任务
     * @param rule       更新规则
     */
    private void buildTaskByEntity(String entityName, DynamicObject parentTask, UpdateRule rule) {
        // The entity's table alias and DB route determine the physical tables, and each table gets
        // its own SparseSeqParam. Balance-based builds pass a null rule, so ruleId and billName
        // stay null.
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityName);
        String[] tbs = BalTaskUtil.getXdbs(type.getAlias(), DBRoute.of(type.getDBRouteKey()));
        List<SparseSeqParam> params = new ArrayList<>(tbs.length);
        for (String table : tbs) {
            params.add(new SparseSeqParam(entityName, table));
        }
        String ruleId = null;
        String billName = null;
        if (rule != null) {
            ruleId = rule.getId();
            billName = rule.getEntityNumber();
        }
        this.buildTaskBySeqParam(parentTask, params ,ruleId, billName);
    }

    /**
     * 设置过滤Id的区间
     * @param params 稀疏号sql参数信息
     * @param parentTask 任务
     */
    private void setLimitIdInfo(List<SparseSeqParam> params, DynamicObject parentTask) {
        String taskType = parentTask.getString("tasktype");
        String opRange = parentTask.getString("oprange");
        long fromId = 0L;
        long toId = 0L;
        if(!"A".equals(opRange) && !"J".equals(taskType) && !"E".equals(taskType)) {
            fromId = parentTask.getLong("idfrom");
            toId = parentTask.getLong("idto");
            long[] idRange = getIdRangeFormIdSet(parentTask.getString("idset_tag"));
            fromId = Math.max(fromId, idRange[0]);
            // 未指定Id集合时保留上限
            toId = toId == 0L? idRange[1] : (idRange[1] == 0L ? toId : Math.min(toId, idRange[1]));
            // Adding 1 turns the inclusive user bound into an exclusive one. Long.MAX_VALUE is
            // skipped because adding 1 would overflow to a negative value.
            if(toId > 0 && toId < Long.MAX_VALUE) {
                toId = toId + 1;
            }
        }
        String balName = parentTask.getString("bal.id");
        if ("B".equals(taskType) ||
                "G".equals(taskType) ||
                "J".equals(taskType) ||
                "D".equals(taskType) ||
                "I".equals(taskType)) {
            long limitId = BalInnerUtil.getSpDataLimitId4Check(balName);
            fromId = Math.max(fromId, limitId);
        }
        BalLogUtil.info("RepairTaskHandle.setLimitIdInfo : fromId = " + fromId + ", to " + toId);
        for(SparseSeqParam param : params) {
            // A value of 0 means unbounded, so a limit is set only when it is positive.
            if (fromId > 0) {
                param.setMinLimit(fromId);
            }
            if (toId > 0) {
                param.setMaxLimit(toId);
            }
        }
    }

    /**
     * 解析Idset中逗号分隔的Id，取其最小值与最大值
     * @param idStr 逗号分隔的Id
     * @return 返回数组中0为min 1为 max
     */
    private long[] getIdRangeFormIdSet(String idStr) {
        // A blank string yields {0, 0}. At most 1000 entries are offered to BalUtil.tryParseLong.
        // Because 0 marks an unset bound, a parsed id of 0 is replaced by the next id and never
        // ends up as a bound. For example, "5,3,9" gives {3, 9}.
        long idFrom = 0;
        long idTo = 0;
        if(StringUtils.isNotBlank(idStr)) {
            String[] ids = idStr.split(",");
            int maxSize = Math.min(ids.length, 1000);
            List<Long> idSet = new ArrayList<>(maxSize);
            BalUtil.tryParseLong(ids, idSet, maxSize);
            for(Long id : idSet) {
                idFrom = idFrom == 0? id : Math.min(idFrom, id);
                idTo = idTo == 0? id : Math.max(idTo, id);
            }
        }
        return new long[]{idFrom, idTo};
    }

    /**
     * The limits are written into the params before the RepairTask objects are created, so every
     * subtask carries the same id window.
     */
    private void buildTaskBySeqParam(DynamicObject parentTask, List<SparseSeqParam> params, String ruleId, String billName) {
        this.setLimitIdInfo(params, parentTask);
        List<Callable<String>> tasks = new ArrayList<>(params.size());
        for (SparseSeqParam param : params) {
            tasks.add(new RepairTask(parentTask, param, ruleId ,billName));
        }
        this.buildTask(tasks);
    }

    /**
     * 构建任务（基于单据）
     * @param parentTask 任务
     * @param rule        更新规则
     */
    private void buildTasksByBill(DynamicObject parentTask, UpdateRule rule) {
        this.buildTaskByEntity(rule.getEntityNumber(), parentTask, rule);
    }

    /**
     * 构建任务（基于余额表）
     * @param parentTask 任务
     */
    private void buildTasksByBal(DynamicObject parentTask) {
        String balName = parentTask.getString("bal.id");
        this.buildTaskByEntity(balName, parentTask, null);
    }

    /**
     * 构建任务（基于余额快照表）
     * @param parentTask 任务
     * @param bal        余额表
     * @param ruleId     更新规则ID
     * @param billName   单据实体标识
     * @param sparseCol  稀疏列
     */
    private void buildTaskBySpTb(DynamicObject parentTask, BalanceTB bal,
                                 String ruleId,String billName, String sparseCol) {
        // The snapshot table and the DB route come from the balance table. sparseCol (fbillid or
        // fid) is passed to each SparseSeqParam as the column the ranges apply to.
        DBRoute dbRoute = bal.getDbRoute();
        String entityTb = bal.getSnapshotTb();
        String[] tbs = BalTaskUtil.getXdbs(entityTb, dbRoute);
        List<SparseSeqParam> params = new ArrayList<>(tbs.length);
        for (String table : tbs) {
            params.add(new SparseSeqParam(dbRoute, entityTb, table,sparseCol));
        }
        this.buildTaskBySeqParam(parentTask, params, ruleId, billName);
    }

    /**
     * Rule lookup order: an explicit rule id yields that single cached rule, otherwise a bill id
     * yields the rules for that balance and bill, otherwise all rules of the balance are used.
     */
    private List<UpdateRule> parseRuleFromParentTask(DynamicObject parentTask) {
        String balName = parentTask.getString("bal.id");
        String billName = parentTask.getString("bill.id");
        String ruleId = parentTask.getString("updaterule.id");
        if (StringUtils.isNotBlank(ruleId)) {
            List<UpdateRule> rules = new ArrayList<>( 1);
            rules.add(UpdateRuleCache.getUpdateRuleFromCache(ruleId));
            return rules;
        } else if (StringUtils.isNotBlank(billName)) {
            return UpdateRuleCache.getUpdateRule(balName, billName);
        }else {
            return UpdateRuleCache.getUpdateRuleByBal(balName);
        }
    }
}
