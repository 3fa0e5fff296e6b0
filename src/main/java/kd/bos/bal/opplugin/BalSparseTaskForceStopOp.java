package kd.bos.bal.opplugin;

/**
 * 强制终止、恢复任务（forcestop / restoretask）
 */
public class BalSparseTaskForceStopOp extends AbstractSparseTaskForceStopOp {
}
