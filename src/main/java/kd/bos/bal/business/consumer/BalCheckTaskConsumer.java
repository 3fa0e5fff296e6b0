/*
 * Takes task messages off the queue and hands each TaskMsg to the check executor, where its task
 * group picks the record split, sparse-data split, per-record split or repair manager. Any other
 * payload is only logged. The message is acknowledged whatever happens, and that does not wait for
 * the task to run.
 */
package kd.bos.bal.business.consumer;

import kd.bos.bal.business.archive.BalPerRecordSplitManager;
import kd.bos.bal.business.archive.BalRecordSplitManager;
import kd.bos.bal.business.archive.BalSpDataSplitManager;
import kd.bos.bal.business.repair.BalRepairManager;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.BalPoolUtil;
import kd.bos.bal.common.TaskMsg;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * 稀疏任务消息消费者（bal.check）：在检查线程池中按任务分组交给对应的管理类执行
 */
public class BalCheckTaskConsumer implements MessageConsumer {

    @Override
    public void onMessage(Object param, String messageId, boolean resend, MessageAcker acker) {
        try {
            BalLogUtil.info("BalCheckTaskConsumer.onMessage start: " + param);
            if (param instanceof TaskMsg) {
                TaskMsg msg = (TaskMsg) param;
                // execute only queues the task, so the finally below acks before the task
                // finishes; task failures are saved here and never reach onMessage.
                BalPoolUtil.getCheckExecutor().execute(() -> {
                    try {
                        consumerTask(msg);
                    } catch (Throwable e) {
                        BalLogUtil.saveError("BalCheckTaskConsumer", String.valueOf(msg), "consumerTask", e);
                    }
                });
            } else {
                BalLogUtil.info("BalCheckTaskConsumer.onMessage illegal param = "
                        + (param == null ? "null" : param.getClass().getName()));
            }
        } catch (Throwable e) {
            BalLogUtil.saveError("BalCheckTaskConsumer", String.valueOf(param), "onMessage", e);
        } finally {
            // Acks even for an illegal payload or a failed hand-off, so no message is left
            // unacknowledged.
            if (acker != null) {
                acker.ack(messageId);
            }
        }
    }

    private static void consumerTask(TaskMsg msg) {
        switch (msg.getTaskGroup()) {
            case TaskMsg.GROUP_RECORD_SPLIT:
                BalRecordSplitManager.consumerTask(msg);
                break;
            case TaskMsg.GROUP_SPDATA_SPLIT:
                BalSpDataSplitManager.consumerTask(msg);
                break;
            case TaskMsg.GROUP_PER_RECORD_SPLIT:
                BalPerRecordSplitManager.consumerTask(msg);
                break;
            // Every group not matched above goes to repair.
            default:
                BalRepairManager.consumerTask(msg);
        }
    }
}
