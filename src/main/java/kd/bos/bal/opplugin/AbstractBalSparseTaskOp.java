/*
 * Runs the retry, continue and repair operations on sparse sub-task rows. Loading first pulls in
 * the parent task, message app, trace, status and creation date fields. A validator rejects rows
 * created more than seven days ago or whose parent task has opresult "D", then calls a
 * per-operation hook. At the end of the transaction every row gets the current trace id and
 * runstatus "1" and is saved in its own new transaction. One message is published per row with a
 * non-blank msgappid, in mode A (retry), B (continue) or C (repair), and rows whose message did
 * not publish successfully are then set to runstatus "3" in the sub-task table.
 */
package kd.bos.bal.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bal.common.BalTaskUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.bal.common.TaskMsg;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.util.TraceIdUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 稀疏任务操作
 *
 */
class AbstractBalSparseTaskOp extends AbstractOperationServicePlugIn {

    /**
     * 重新执行
     */
    @SuppressWarnings("WeakerAccess")
    public static final String OP_RETRY = "retry";
    /**
     * 继续执行
     */
    @SuppressWarnings("WeakerAccess")
    public static final String OP_GOON = "goon";
    /**
     * 修复差异数据
     */
    public static final String OP_REPAIR = "repair";

    /**
     * Sub-task entity name; markTaskBusy resolves the table alias, the runstatus column alias and
     * the DB route from its metadata.
     */
    protected final String subTaskEntity;
    /**
     * Group set on every TaskMsg built by buildTaskMsgs.
     */
    protected final String taskGroup;

    AbstractBalSparseTaskOp(String subTaskEntity, String taskGroup) {
        this.subTaskEntity = subTaskEntity;
        this.taskGroup = taskGroup;
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields must be loaded for later steps to use them: createdate for the seven-day
        // check, msgappid for building messages, and managertraceid and runstatus for rebuildDatas
        // to overwrite.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("parenttask");
        fieldKeys.add("msgappid");
        fieldKeys.add("managertraceid");
        fieldKeys.add("status");
        fieldKeys.add("runstatus");
        fieldKeys.add("createdate");
    }

    /**
     * Rows with a blank msgappid get no message, so they are saved but neither published nor
     * marked busy. For example, three rows with one blank msgappid give two messages.
     */
    private List<TaskMsg> buildTaskMsgs(DynamicObject[] datas, String type) {
        List<TaskMsg> msgs = new ArrayList<>(datas.length);
        for (DynamicObject info : datas) {
            String msgAppId = info.getString("msgappid");
            if (StringUtils.isNotBlank(msgAppId)) {
                msgs.add(new TaskMsg(msgAppId, info.getLong("id"), type).setTaskGroup(taskGroup));
            }
        }
        return msgs;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BalSparseValidator());
    }

    @SuppressWarnings("WeakerAccess")
    protected static class BalSparseValidator extends AbstractValidator {

        @Override
        public void validate() {
            // commonCheck runs for every operation key; a key matching no case gets only the
            // common check.
            String key = getOperateKey();
            commonCheck();
            switch (key) {
                case OP_RETRY:
                    reTryValidator();
                    break;
                case OP_GOON:
                    goOnValidator();
                    break;
                case OP_REPAIR:
                    repairValidator();
                    break;
            }
        }

        /**
         * 存在差异数据不支持修复的检查
         */
        protected void repairValidator() {
        }

        /**
         * 一般校验
         */
        protected void commonCheck() {
            // The limit is now minus 604,800,000 ms, which is seven days.
            long limit = new Date().getTime() - 7 * 24 * 3600 * 1000L;
            ExtendedDataEntity[] dataExts = this.getDataEntities();
            for (ExtendedDataEntity dataExt : dataExts) {
                Date createTime = dataExt.getDataEntity().getDate("createdate");
                // A missing createdate is rejected the same way as an old one, and the parent-task
                // check below still runs, so one row can collect two errors.
                if (createTime == null || createTime.getTime() < limit) {
                    this.addErrorMessage(dataExt, ResManager.loadKDString("7天前的任务，不能再次执行，可创建新任务。", "BalSparseValidator_0", "bos-biz-balance"));
                }
                // "D" is the value AbstractSparseTaskForceStopOp writes into opresult on
                // forcestop.
                String opResult = dataExt.getDataEntity().getString("parenttask.opresult");
                if ("D".equals(opResult)) {
                    this.addErrorMessage(dataExt, ResManager.loadKDString("父任务已手工终止，不能再执行操作。", "BalSparseValidator_1", "bos-biz-balance"));
                }
            }
        }

        /**
         * 继续执行的校验
         */
        protected void goOnValidator() {
        }

        /**
         * 重新执行
         */
        protected void reTryValidator() {
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        // This runs before dispatch so that the trace id and runstatus are already on the rows
        // when pubMsg saves them.
        rebuildDatas(datas);
        String key = e.getOperationKey();
        switch (key) {
            case OP_RETRY:
                reTry(datas);
                break;
            case OP_GOON:
                goOn(datas);
                break;
            case OP_REPAIR:
                repair(datas);
                break;
        }
    }

    /**
     * 待新处理
     *
     * @param datas Data row.
     */
    @SuppressWarnings("WeakerAccess")
    protected void rebuildDatas(DynamicObject[] datas) {
        // Every row in one call receives the same trace id.
        String managerTraceId = TraceIdUtil.getCurrentTraceIdString();
        for (DynamicObject info : datas) {
            info.set("managertraceid", managerTraceId);
            info.set("runstatus", "1");
        }
    }

    private void markTaskBusy(List<TaskMsg> msgs) {
        // Only ids whose message reports an unsuccessful publish are kept, so when every publish
        // succeeded no SQL is run.
        List<Long> ids = msgs.stream().filter(t -> !t.isPubSuccess()).map(TaskMsg::getTaskId).collect(Collectors.toList());
        if (!ids.isEmpty()) {
            MainEntityType task = MetadataServiceHelper.getDataEntityType(subTaskEntity);
            String tb = task.getAlias();
            String runStatusCol = task.findProperty("runstatus").getAlias();
            String sql = "UPDATE " + tb + " SET " + runStatusCol + "='3' WHERE FID " + QFUtil.getIdsFilter(ids);
            // A new transaction lets the status update commit or roll back on its own; any error
            // marks it for rollback and is rethrown.
            try (TXHandle tx = TX.requiresNew("markTaskBusy")) {
                try {
                    DB.execute(DBRoute.of(task.getDBRouteKey()), sql);
                } catch (Throwable ex) {
                    tx.markRollback();
                    throw ex;
                }
            }
        }
    }

    /**
     * 继续执行
     *
     * @param datas Data row
     */
    @SuppressWarnings("WeakerAccess")
    protected void goOn(DynamicObject[] datas) {
        pubMsg(datas, "B");
    }

    /**
     * 重新执行
     *
     * @param datas Data row
     */
    @SuppressWarnings("WeakerAccess")
    protected void reTry(DynamicObject[] datas) {
        pubMsg(datas, "A");
    }

    /**
     * 修复差异数据
     *
     * @param datas Data row
     */
    protected void repair(DynamicObject[] datas) {
        pubMsg(datas, "C");
    }

    protected void pubMsg(DynamicObject[] datas, String mode) {
        // Messages are built from the in-memory rows, then the rows are saved in their own
        // transaction before publishing. markTaskBusy runs last because it reads each message's
        // publish result after publishTasks.
        List<TaskMsg> msgs = buildTaskMsgs(datas, mode);
        saveByNewTx(datas);
        BalTaskUtil.publishTasks(msgs);
        markTaskBusy(msgs);
    }

    private void saveByNewTx(DynamicObject[] datas) {
        // The save commits separately from the operation's transaction; on any Throwable this
        // transaction is marked for rollback and the error is rethrown.
        try (TXHandle tx = TX.requiresNew("AbstractBalSparseTaskOp.saveByNewTx")) {
            try {
                SaveServiceHelper.save(datas);
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
