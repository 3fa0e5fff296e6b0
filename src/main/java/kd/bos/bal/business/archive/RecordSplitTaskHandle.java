/*
 * Handles record split and revert jobs as a BalSparseTaskHandle over bal_record_split parents and
 * bal_record_split_task children. When tasks are created, the tasktype chooses what to walk: "1"
 * walks every table from BalTaskUtil.getXdbs for the balance entity, capped at the archive-limit
 * id, and "2" walks the column backup table on fid. One RecordSplitTask per table then goes to
 * buildTask. When a child task runs, RecordSplit or RecordRevert is run with the message's mode,
 * and the child is marked "F" only if the run returns normally.
 */
package kd.bos.bal.business.archive;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.business.core.BalSparseTaskHandle;
import kd.bos.bal.business.sparse.SparseSeqParam;
import kd.bos.bal.common.BalTaskUtil;
import kd.bos.bal.common.BalUtil;
import kd.bos.bal.common.TaskMsg;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 余额表记录拆分/还原任务处理器
 *
 */
class RecordSplitTaskHandle extends BalSparseTaskHandle {

    protected RecordSplitTaskHandle() {
        super("bal_record_split", "bal_record_split_task", TaskMsg.GROUP_RECORD_SPLIT);
    }

    @Override
    protected void handleTaskMsg(TaskMsg msg, DynamicObject taskInfo) {
        String taskType = taskInfo.getString("parenttask.tasktype");
        // A null tasktype makes the String switch throw NullPointerException; unknown values do
        // nothing and leave the status unchanged.
        switch (taskType) {
            case "1":
                recordSplit(taskInfo, msg); // 拆分
                break;
            case "2":
                recordRevert(taskInfo, msg); // 还原
                break;
            default:
                break;
        }
    }

    /**
     * If revert() throws, the status stays unset, while lastsuccessid keeps the last finished
     * batch for a mode-B rerun.
     */
    private void recordRevert(DynamicObject taskInfo, TaskMsg msg) {
        RecordRevert handle = new RecordRevert(taskInfo);
        handle.setTaskMode(msg.getMode());
        handle.revert();

        // 任务执行成功，更新一下任务状态。
        taskInfo.set("status", "F");
    }

    /**
     * As with revert, "F" is set only when split() returns without an exception.
     */
    private void recordSplit(DynamicObject taskInfo, TaskMsg msg) {
        RecordSplit handle = new RecordSplit(taskInfo);
        handle.setTaskMode(msg.getMode());
        handle.split();

        // 任务执行成功，更新一下任务状态。
        taskInfo.set("status", "F");
    }

    @Override
    protected void addTask(DynamicObject parentTask) {
        // A null tasktype throws from the switch here too; unknown types create no children.
        String type = parentTask.getString("tasktype");
        switch (type) {
            case "1":
                addRecordSplitTask(parentTask);// 拆分
                break;
            case "2":
                addRecordRevertTask(parentTask);// 还原
                break;
            default:
                break;
        }
    }

    private void addRecordRevertTask(DynamicObject parentTask) {
        String balName = parentTask.getString("bal.id");
        BalanceTB balTb = BalanceTB.getBalanceTB(balName);
        String colBackTb = balTb.getColBackTb();

        List<SparseSeqParam> params = new ArrayList<>(1);
        // A single sequence walks the backup table, using fid as its range column.
        params.add(new SparseSeqParam(balTb.getDbRoute(), colBackTb, colBackTb, "fid"));
        buildTaskBySeqParam(parentTask, params);
    }

    private void addRecordSplitTask(DynamicObject parentTask) {
        String balName = parentTask.getString("bal.id");
        MainEntityType type = MetadataServiceHelper.getDataEntityType(balName);
        // One sequence parameter is built for every table name this returns.
        String[] tbs = BalTaskUtil.getXdbs(type.getAlias(), DBRoute.of(type.getDBRouteKey()));

        List<SparseSeqParam> params = new ArrayList<>(tbs.length);
        for (String table: tbs) {
            params.add(new SparseSeqParam(balName, table));
        }
        buildTaskBySeqParam(parentTask, params);
    }

    /**
     * 使用序列发生器的关键参数，生成子任务。
     * 
     * @param parentTask 父任务对象
     * @param params 序列的关键参数
     */
    private void buildTaskBySeqParam(DynamicObject parentTask, List<SparseSeqParam> params) {
        // The cap is set on the shared parameter objects before the tasks that use them are
        // created.
        setLimitInfo(parentTask, params);

        List<Callable<String>> tasks = new ArrayList<>(params.size());
        for (SparseSeqParam param: params) {
            tasks.add(new RecordSplitTask(parentTask, param));
        }

        buildTask(tasks);
    }

    /**
     * 拆分任务时，按归档限制天数设置序列的最大ID
     */
    private void setLimitInfo(DynamicObject parentTask, List<SparseSeqParam> params) {
        String taskType = parentTask.getString("tasktype");
        // Only split tasks are capped; revert sequences keep whatever range the backup table
        // holds.
        if ("1".equals(taskType)) {
            String balName = parentTask.getString("bal.id");
            BalConfig cfg = BalConfig.loadBalConfig(balName);
            // The same configured days give the id that RecordSplit later uses again as limitId to
            // cap each child's toid.
            long limitId = BalUtil.getIdByDays(cfg.getArchiveLimitDay());

            for (SparseSeqParam param: params) {
                param.setMaxLimit(limitId);
            }
        }
    }
}
