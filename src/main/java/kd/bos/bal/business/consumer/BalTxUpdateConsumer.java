/*
 * Consumes transaction-update messages, or runs one directly through run(). The JSON's db,
 * comma-separated txs and bal fields become a TxMsg. BalInnerUtil.handleTxMsg processes it once a
 * per-account, per-balance semaphore slot is taken. Without a slot the original message is
 * republished to bal.tx_update with a higher retry count, and a deadlock gets one retry. The
 * message is acked whether it succeeds, is republished or fails.
 */
package kd.bos.bal.business.consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.business.core.BalInnerUtil;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * 事务更新消息消费者：按消息中的事务id处理余额更新
 * 超出信号量限制时重新发布消息
 */
public class BalTxUpdateConsumer implements MessageConsumer, Runnable {
    
    /**
     * Message used by run(). Only the one-argument constructor sets it.
     */
    private Object jsonMsg;

    private TxMsg buildTxMsg(Object param) {
        if (param instanceof String) {
            try {
                JSONObject json = JSON.parseObject((String) param);
                DBRoute db = DBRoute.of(json.getString("db"));
                // txs must be a comma-separated list of longs. For example, "11,12,12" gives
                // {11,12}. A missing field or a non-number throws, and the message is logged and
                // dropped.
                String[] idStrs = json.getString("txs").split(",");
                Set<Long> allTxs = new HashSet<>(100);
                for (String idStr : idStrs) {
                    allTxs.add(Long.valueOf(idStr));
                }
                BalanceTB bal = BalanceTB.getBalanceTB(json.getString("bal"));
                return new TxMsg(bal, db, allTxs);
            } catch (Throwable t) {
                BalLogUtil.saveError("BalTxUpdateConsumer", String.valueOf(param), "buildTxMsg", t);
                return null;
            }
        } else {
            BalLogUtil.info("BalTxUpdateConsumer.collectTxs illegal param = "
                    + (param == null ? "null" : param.getClass().getName()));
            return null;
        }
    }
    
    public BalTxUpdateConsumer() {
    }
    
    public BalTxUpdateConsumer(Object jsonMsg) {
        this.jsonMsg = jsonMsg;
    }
    
    @Override
    public void onMessage(Object param, String messageId, boolean isRepub, MessageAcker acker) {
        boolean applied = false;
        try {
            BalLogUtil.info("BalTxUpdateConsumer.onMessage start: " + param);
            TxMsg txMsg = buildTxMsg(param);
            if (txMsg == null) {
                return;
            }

            applied = applyHandle(txMsg);
            // Republished only when no slot was free and the call came with an acker. run() passes
            // null, so it skips this.
            if (acker != null && !applied) {
                BalMsgUtil.rePublish(param, "bal.tx_update");
            }

            BalLogUtil.info("BalTxUpdateConsumer.onMessage end, applied = " + applied);
        } catch (Throwable e) {
            BalLogUtil.saveError("BalTxUpdateConsumer", "applied = " + applied + ", param = " + param, "onMessage", e);
        } finally {
            if (acker != null) {
                acker.ack(messageId);
            }
        }
    }

    private boolean applyHandle(final TxMsg txMsg) {
        String balName = txMsg.bal.getName();
        int txMsgSemaphore = BalConfig.loadBalConfig(balName).getTxMsgSemaphore();
        // The limit is scoped to the current account and balance. Its size is the balance's
        // txMsgSemaphore setting.
        String semaphoreKey = RequestContext.getOrCreate().getAccountId() + "_TxMsg_" + balName;
        // The semaphore is closed when the block ends, whether or not acquire succeeded.
        try (BalSemaphore semaphore = BalMsgUtil.getOrCreate(semaphoreKey)) {
            if (semaphore.acquire(txMsgSemaphore)) {
                tryHandleTxMsg(txMsg);
                return true;
            } else {
                BalLogUtil.warn(
                        "BalTxUpdateConsumer.applyHandle over limit: semaphoreKey={}, current={}, limit={} ", semaphoreKey,
                        semaphore.getCurrentCount(), txMsgSemaphore);
            }
        }
        
        return false;
    }
    
    private void tryHandleTxMsg(TxMsg txMsg) {
        try {
            // Any non-deadlock error, or a failure on the single retry, propagates to onMessage,
            // where it is logged.
            BalInnerUtil.handleTxMsg(txMsg);
        } catch (Throwable t) {
            if (!BalLogUtil.isDeadLockError(t)) {
                throw t;
            } else {
                BalLogUtil.error("BalTxUpdateConsumer has DeadLock : auto retry", t);
            }
            //死锁时自动重试一次
            BalInnerUtil.handleTxMsg(txMsg);
        }
    }
    

    @Override
    public void run() {
        BalLogUtil.info("BalTxUpdateConsumer.run start");
        // A direct run passes an empty message id and a null acker, so nothing is republished or
        // acked.
        onMessage(this.jsonMsg, "", true, null);
    }
}
