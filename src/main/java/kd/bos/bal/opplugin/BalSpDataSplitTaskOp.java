/*
 * Binds the shared sparse-task operations to bal_spdata_split_task and its message group.
 */
package kd.bos.bal.opplugin;

import kd.bos.bal.common.TaskMsg;

/**
 * 快照结转子任务：重新执行、继续执行
 */
public class BalSpDataSplitTaskOp extends AbstractBalSparseTaskOp {

    public BalSpDataSplitTaskOp() {
        super("bal_spdata_split_task", TaskMsg.GROUP_SPDATA_SPLIT);
    }
}
