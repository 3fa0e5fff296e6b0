/*
 * Hands each record saved by the operation to BalRecordSplitManager.buildTask.
 */
package kd.bos.bal.opplugin;

import kd.bos.bal.business.archive.BalRecordSplitManager;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;

/**
 * 记录拆分/还原任务发布：保存后生成并发布子任务
 */
public class BalRecordSplitPublishTaskOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // The records are handled one by one, in the order the operation passes them.
        for (DynamicObject data : e.getDataEntities()) {
            BalRecordSplitManager.buildTask(data);
        }
    }
}
