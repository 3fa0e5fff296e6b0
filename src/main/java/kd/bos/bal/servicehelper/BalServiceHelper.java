package kd.bos.bal.servicehelper;

import kd.bos.bal.business.consumer.BalCheckTaskConsumer;
import kd.bos.bal.business.consumer.BalReCalConsumer;
import kd.bos.bal.business.consumer.BalTxNotifyConsumer;
import kd.bos.bal.business.consumer.BalTxUpdateConsumer;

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
                new BalCheckTaskConsumer().onMessage(params[0], "", false, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown balance service method: " + methodName);
        }
        return "1";
    }
}
