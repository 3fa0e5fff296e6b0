/*
 * Operation plugin for per-record detail archiving tasks. It validates the archive period on save
 * and fills in task fields inside the operation transaction. After the transaction it publishes
 * the first entity as a task message. For saveandrun only the first entity gets its task number,
 * message app id, status and trace id; retry and goon reset status and trace id on every entity
 * and save them explicitly. Any other operation key throws in both transaction hooks.
 */
package kd.bos.bal.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bal.common.BalTaskUtil;
import kd.bos.bal.common.TaskMsg;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.util.TraceIdUtil;

/**
 * 逐单更新详情归档任务操作。
 */
public class BalPerRecordSplitTaskOp extends AbstractOperationServicePlugIn {

    /**
     * 重试
     */
    public static final String OP_RETRY = "retry";

    /**
     * 继续归档
     */
    public static final String OP_GOON = "goon";

    /**
     * 保存并执行
     */
    public static final String OP_SAVE = "saveandrun";

    /**
     * 预加载包含信息字段。
     *
     * @param e 事件参数。
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These fields are read or set by the validator, the transaction hook and publishTasks, so
        // they are added to the loaded field list.
        List<String> keys = e.getFieldKeys();
        keys.add("bal");
        keys.add("period");
        keys.add("status");
        keys.add("msgappid");
        keys.add("managertraceid");
    }

    /**
     * 添加校验器。
     *
     * @param e 事件参数。
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator returns at once unless the operation key is saveandrun.
        e.getValidators().add(new SaveValidator());
    }

    /**
     * 开始事务时，根据不同的操作更新参数后保存。
     *
     * @param e 事件参数。
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        // An empty batch skips all work, so the default-case exception is not raised for it
        // either.
        if (datas == null || datas.length == 0) {
            return;
        }
        String key = e.getOperationKey();
        switch (key) {
            case OP_SAVE:
                setTaskInfo4Save(datas);
                break;
            case OP_RETRY:
            case OP_GOON:
                setTaskInfoAndSave(datas);
                break;
            default:
                throw new RuntimeException("op=" + key + " not supported");
        }
    }

    /**
     * Used by retry and goon: every entity gets the current trace id and status A, then the whole
     * batch is saved from inside beginOperationTransaction.
     */
    private void setTaskInfoAndSave(DynamicObject[] datas) {
        for (DynamicObject data : datas) {
            data.set("managertraceid", TraceIdUtil.getCurrentTraceIdString());
            data.set("status", "A");
        }
        SaveServiceHelper.save(datas);
    }

    /**
     * Only the first entity is filled in, and unlike setTaskInfoAndSave this method calls no save
     * itself.
     */
    private void setTaskInfo4Save(DynamicObject[] dataEntities) {
        DynamicObject data = dataEntities[0];
        String balName = data.getString("bal.id");
        int period = data.getInt("period");
        // The task number joins the balance table id and the period, so id bal1 with period 202403
        // gives bal1_202403.
        data.set("taskno", balName + "_" + period);

        // The balance table id is looked up as an entity name to get the app id that publishTasks
        // later sends with the message.
        MainEntityType type = MetadataServiceHelper.getDataEntityType(balName);
        data.set("msgappid", type.getAppId());
        data.set("status", "A");
        data.set("managertraceid", TraceIdUtil.getCurrentTraceIdString());
    }

    /**
     * 事务执行后发布任务。
     *
     * @param e 事件参数。
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        if (datas == null || datas.length == 0) {
            return;
        }
        String key = e.getOperationKey();
        // saveandrun and retry publish with type A and goon with type B, and in every case only
        // the first entity is published.
        switch (key) {
            case OP_SAVE:
            case OP_RETRY:
                publishTasks(datas[0], "A");
                break;
            case OP_GOON:
                publishTasks(datas[0], "B");
                break;
            default:
                throw new RuntimeException("op=" + key + " not supported");
        }
    }

    private void publishTasks(DynamicObject data, String type) {
        List<TaskMsg> msgs = new ArrayList<>(1);
        // A single message carries the app id, the entity id as task id, the type, and task group
        // 4.
        msgs.add(new TaskMsg(data.getString("msgappid"), data.getLong("id"), type).setTaskGroup("4"));
        BalTaskUtil.publishTasks(msgs);
        // The ids of messages not reported as published are collected; with one message this list
        // is either empty or holds that one id.
        List<Long> ids = msgs.stream().filter(t -> !t.isPubSuccess()).map(TaskMsg::getTaskId).collect(Collectors.toList());
        if (!ids.isEmpty()) {
            data.set("status", "E");
            // Only a failed publish is saved: a consumer that already ran keeps its status. It is
            // saved in a new transaction, apart from the operation's work.
            try (TXHandle tx = TX.requiresNew("resavetask")) {
                SaveServiceHelper.save(new DynamicObject[] {data});
            }
        }
    }

    private static class SaveValidator extends AbstractValidator {
        @Override
        public void validate() {
            // Only saveandrun is checked, so other operation keys let every entity through.
            if (!OP_SAVE.equals(getOperateKey())) {
                return;
            }
            ExtendedDataEntity[] extDatas = this.getDataEntities();
            for (ExtendedDataEntity extData : extDatas) {
                validate4Save(extData);
            }
        }

        private void validate4Save(ExtendedDataEntity extData) {
            DynamicObject data = extData.getDataEntity();
            String balName = data.getString("bal.id");
            // A blank balance table skips both period checks.
            if (StringUtils.isBlank(balName)) {
                return;
            }
            int period = data.getInt("period");
            // The last two digits of the period are the month: 202413 gives 13 and is rejected,
            // while 202401 gives 1 and passes.
            int month = period % 100;
            if (month < 1 || month > 12) {
                String msg = ResManager.loadKDString("归档期间字段输入不合法。", "BAL-E-0004", "bos-biz-balance");
                addErrorMessage(extData, msg);
                return;
            }
            // Tables with any year-in or year-out column accept only month 1, so 202403 fails this
            // check while 202401 passes.
            BalanceTB bal = BalanceTB.getBalanceTB(balName);
            boolean hasYearCol = !bal.getColsByDataType(BizDataType.YEAR_IN, BizDataType.YEAR_OUT).isEmpty();
            if (hasYearCol && period % 100 != 1) {
                String msg = ResManager.loadKDString("带年收发字段的余额表，只能按年第一期设置归档期间。", "BAL-E-0003", "bos-biz-balance");
                addErrorMessage(extData, msg);
            }
        }
    }

}
