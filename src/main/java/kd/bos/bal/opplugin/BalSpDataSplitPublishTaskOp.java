/*
 * Hands each record saved by the operation to BalSpDataSplitManager.buildTask.
 */
package kd.bos.bal.opplugin;

import kd.bos.bal.business.archive.BalSpDataSplitManager;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;

/**
 * 快照结转任务发布：保存后生成并发布子任务
 */
public class BalSpDataSplitPublishTaskOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // The records are handled one by one, in the order the operation passes them.
        for (DynamicObject data : e.getDataEntities()) {
            BalSpDataSplitManager.buildTask(data);
        }
    }
}
