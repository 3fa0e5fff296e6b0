/*
 * Sparse-task operation for bal_check_repair_task rows in task group "1". It also loads the result
 * data fields and empties resultdata before each save. It adds a checkdetail operation that
 * publishes in mode "D". Its validator keeps the base checks and adds three more: continue and
 * repair are refused when the parent task type is E, repair needs recorded differences, and
 * continue needs none.
 */
package kd.bos.bal.opplugin;

import java.util.List;

import kd.bos.bal.common.BalUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

import org.apache.commons.lang3.StringUtils;

/**
 * 检查修复
 *
 */
public class BalCheckRepairTaskOp extends AbstractBalSparseTaskOp {

    /**
     * 检查修复详单
     */
    @SuppressWarnings("WeakerAccess")
    public static final String OP_CHECK_DETAIL = "checkdetail";

    public BalCheckRepairTaskOp() {
        // The entity name drives the table and route used by markTaskBusy, and "1" is the group
        // stamped on every published message.
        super("bal_check_repair_task", "1");
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("resultdata_tag");
        fieldKeys.add("resultdata");
    }

    @Override
    protected void rebuildDatas(DynamicObject[] datas) {
        // Only resultdata is emptied; resultdata_tag keeps its loaded value.
        super.rebuildDatas(datas);
        for (DynamicObject data : datas) {
            data.set("resultdata", "");
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The base handles retry, goon and repair; checkdetail matches no case there and is
        // handled below.
        super.endOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        String key = e.getOperationKey();
        if (OP_CHECK_DETAIL.equals(key)) {
            checkDetail(datas);
        }
    }

    /**
     * 检查修复详单
     *
     * @param datas Data row.
     */
    private void checkDetail(DynamicObject[] datas) {
        pubMsg(datas, "D");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Only TaskOpValidator is registered, and it inherits the base common check and the
        // per-operation dispatch.
        e.addValidator(new TaskOpValidator());
    }

    private static class TaskOpValidator extends BalSparseValidator {

        @Override
        protected void commonCheck() {
            // The base age and parent-stop checks run first, then the check for the clear-snapshot
            // task type.
            super.commonCheck();
            whenClearSpData();
        }

        /**
         * 清除已回滚快照的任务不支持继续执行和修复差异，只能重新执行
         */
        private void whenClearSpData() {
            String key = getOperateKey();
            ExtendedDataEntity[] dataExts = this.getDataEntities();
            // Retry is not checked here, so E-type tasks can still be retried.
            if (BalUtil.isMatch(key, OP_GOON, OP_REPAIR)) {
                for (ExtendedDataEntity dataExt : dataExts) {
                    if ("E".equals(dataExt.getDataEntity().getString("parenttask.tasktype"))) {
                        this.addErrorMessage(dataExt, ResManager.loadKDString("任务类型为“清除已回滚的快照”，请使用重新执行按钮。", "BalCheckRepairTaskOp_3", "bos-biz-balance"));
                    }
                }
            }
        }

        @Override
        protected void repairValidator() {
            ExtendedDataEntity[] dataExts = this.getDataEntities();
            for (ExtendedDataEntity dataExt : dataExts) {
                // Repair is refused when resultdata_tag is blank, that is, when no differences
                // were recorded.
                if (StringUtils.isBlank(dataExt.getDataEntity().getString("resultdata_tag"))) {
                    this.addErrorMessage(dataExt, ResManager.loadKDString("没有差异数据，不能执行修复差异。", "BalCheckRepairTaskOp_1", "bos-biz-balance"));
                }
            }
        }

        @Override
        protected void goOnValidator() {
            ExtendedDataEntity[] dataExts = this.getDataEntities();
            for (ExtendedDataEntity dataExt : dataExts) {
                // Continue is refused while differences remain, so repair has to clear them first.
                if (StringUtils.isNotBlank(dataExt.getDataEntity().getString("resultdata_tag"))) {
                    this.addErrorMessage(dataExt, ResManager.loadKDString("存在差异数据，需先执行修复差异。", "BalCheckRepairTaskOp_2", "bos-biz-balance"));
                }
            }
        }
    }
}
