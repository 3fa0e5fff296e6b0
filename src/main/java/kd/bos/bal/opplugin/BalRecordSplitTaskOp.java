/*
 * Binds the shared sparse-task operations to bal_record_split_task and the record-split message
 * group.
 */
package kd.bos.bal.opplugin;

import kd.bos.bal.common.TaskMsg;

/**
 * 记录拆分/还原子任务：重新执行、继续执行
 */
public class BalRecordSplitTaskOp extends AbstractBalSparseTaskOp {

    public BalRecordSplitTaskOp() {
        super("bal_record_split_task", TaskMsg.GROUP_RECORD_SPLIT);
    }
}
