/*
 * Consumes notification messages. Each is parsed into a NotifyMsg, checked against the balance's
 * matching semaphore setting, and handed as a publish task to the notify thread pool. The task
 * class comes from the notify type, with the transaction task as the default. Parse failures and
 * errors are logged, and the message is still acked.
 */
package kd.bos.bal.business.consumer;

import com.alibaba.fastjson.JSON;

import java.util.concurrent.RejectedExecutionException;

import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.BalPoolUtil;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.threads.DynamicExecutorService;

import org.apache.commons.lang3.StringUtils;

public class BalTxNotifyConsumer implements MessageConsumer {

    /**
     * Returns null for non-String input, or when dbKey or appId is blank. isNoneBlank is true only
     * when both are non-blank, so either one blank throws and is logged as a parse error.
     */
    private NotifyMsg buildNotifyMsg(Object param) {
        if (param instanceof String) {
            try {
                NotifyMsg info = JSON.parseObject((String) param, NotifyMsg.class);
                if (!StringUtils.isNoneBlank(info.getDbKey(), info.getAppId())) {
                    throw new RuntimeException("MsgInfo parse illegal");
                }
                return info;
            } catch (Throwable t) {
                BalLogUtil.saveError("BalTxNotifyConsumer", String.valueOf(param), "buildNotifyMsg", t);
                return null;
            }
        } else {
            BalLogUtil.info("BalTxNotifyConsumer.buildNotifyMsg illegal param = "
                    + (param == null ? "null" : param.getClass().getName()));
            return null;
        }
    }
    
    /**
     * 手动消费消息
     */
    public void mockMsg(String jsonMsg) {
        BalLogUtil.info("BalTxNotifyConsumer.mockMsg start");
        // A null acker means nothing is acked.
        onMessage(jsonMsg, "", true, null);
    }
    
    @Override
    public void onMessage(Object param, String messageId, boolean isRepub, MessageAcker acker) {
        NotifyMsg info = null;
        try {
            BalLogUtil.info("BalTxNotifyConsumer.onMessage start: " + param);

            info = buildNotifyMsg(param);
            if (info == null) {
                return;
            }
            
            executeTask(info);

            BalLogUtil.info("BalTxNotifyConsumer.onMessage end");
        } catch (Throwable e) {
            // A null info here means the failure came before parsing finished.
            BalLogUtil.saveError("BalTxNotifyConsumer", String.valueOf(info == null ? "null" : info), "onMessage", e);
        } finally {
            if (acker != null) {
                acker.ack(messageId);
            }
        }
    }

    private void executeTask(NotifyMsg info) {
        //信号量不大于0，则不触发通知
        BalConfig config = BalConfig.loadBalConfig(info.getBal());
        // Transaction notifications check txMsgSemaphore. Every other type checks
        // reUpdateMsgSemaphore.
        if (info.getNotifyType() == NotifyMsg.NOTIFY_TX) {
            if (config.getTxMsgSemaphore() <= 0) {
                BalLogUtil.warn("BalTxNotifyConsumer.executeTask TxMsgSemaphore <= 0");
                return;
            }
        } else if (config.getReUpdateMsgSemaphore() <= 0) {
            BalLogUtil.warn("BalTxNotifyConsumer.executeTask ReUpdateMsgSemaphore <= 0");
            return;
        }
        
        DynamicExecutorService exec = BalPoolUtil.getNotifyExecutor();
        Runnable task = buildTask(info);
        try {
            exec.execute(task);
        } catch (RejectedExecutionException e) {
            //被拒绝时，改用按锁key获取的线程池执行
            exec = BalPoolUtil.getNotifyExecutor(info.getDLockKey(), true);
            // A second rejection propagates to onMessage, where it is logged.
            exec.execute(task);
        }
    }

    //根据通知类型创建任务
    private Runnable buildTask(NotifyMsg info) {
        int type = info.getNotifyType();
        switch (type) {
            case NotifyMsg.NOTIFY_TX:
                return new PublishTxDataTask(info);
            case NotifyMsg.NOTIFY_AS:
                return new PublishAsDataTask(info);
            case NotifyMsg.NOTIFY_AQ:
                return new PublishAqDataTask(info);
            // Unknown types fall back to the transaction task.
            default:
                return new PublishTxDataTask(info);
        }
    }
}
