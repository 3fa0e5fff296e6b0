package kd.bos.bal.opplugin;

/**
 * 强制终止/恢复任务
 */
public class BalSparseTaskForceStopOp extends AbstractSparseTaskForceStopOp {
}
