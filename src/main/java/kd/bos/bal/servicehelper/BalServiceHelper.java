package kd.bos.bal.servicehelper;

import kd.bos.bal.business.archive.BalPerRecordSplitManager;
import kd.bos.bal.business.archive.BalRecordSplitManager;
import kd.bos.bal.business.archive.BalSpDataSplitManager;
import kd.bos.bal.business.consumer.BalReCalConsumer;
import kd.bos.bal.business.consumer.BalTxNotifyConsumer;
import kd.bos.bal.business.consumer.BalTxUpdateConsumer;
import kd.bos.bal.business.repair.BalRepairManager;
import kd.bos.bal.common.TaskMsg;

/**
 * The balance service, used instead of the message queue when bal.service.type is not "mq". It
 * runs in this process and hands each message to the class that consumes it from the queue. The
 * result "1" means the message was handled; the consumers log their own failures.
 */
public class BalServiceHelper {

    public static Object invokeBalService(String appId, String methodName, Object... params) {
        switch (methodName) {
            case "mockNotifyMsg":
                new BalTxNotifyConsumer().mockMsg((String) params[0]);
                break;
            case "mockTxMsg":
                new BalTxUpdateConsumer(params[1]).run();
                break;
            case "mockReUpdateMsg":
                new BalReCalConsumer(params[1]).run();
                break;
            case "mockCheckTaskMsg":
                consumerTask((TaskMsg) params[0]);
                break;
            default:
                throw new IllegalArgumentException("Unknown balance service method: " + methodName);
        }
        return "1";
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
            default:
                BalRepairManager.consumerTask(msg);
        }
    }
}
