/*
 * Shared helpers for the recalculation and transaction-update consumers. A per-key semaphore map
 * limits how many messages run at once per key. When a consumer gets no slot, rePublish sends the
 * JSON message back to its queue with a raised retry count. For recalculation, checkMsgExists runs
 * inside the update transaction, marks it for rollback if any id is gone from the async info
 * table, and records the outcome on the message. clearUpdateInfo reads that outcome afterwards and
 * deletes those ids in its own transaction only on success.
 */
package kd.bos.bal.business.consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.partition.PartitionStrategy;

/**
 * BalReCalConsumer、BalTxUpdateConsumer的辅助类
 * 提供信号量获取、消息重发及异步表检查与清理
 */
class BalMsgUtil {
    
    /**
     * Process-wide and keyed by the callers' account-and-balance strings. Nothing here removes
     * entries, so each distinct key keeps one semaphore for as long as the class is loaded.
     */
    private static final Map<String, BalSemaphore> SEMAPHORES = new ConcurrentHashMap<>();

    /**
     * 按key获取信号量，不存在则创建
     */
    static BalSemaphore getOrCreate(String key) {
        // The plain get avoids the lock on the common path. computeIfAbsent still makes two
        // threads racing on a new key share one instance.
        BalSemaphore sp = SEMAPHORES.get(key);
        if (sp == null) {
            synchronized (SEMAPHORES) {
                sp = SEMAPHORES.computeIfAbsent(key, ignore -> new BalSemaphore());
            }
        }

        return sp;
    }

    /**
     * param must be a JSON string, since a non-String value fails the cast. The message goes to
     * the given queue under bal_queue, with its appid field as the partition key.
     */
    static void rePublish(Object param, String queueName) {
        // A message without "times" counts as 0. It is sent on with times=1, one with 2 goes out
        // with 3, and one with 3 is dropped.
        JSONObject json = JSON.parseObject((String) param);
        Integer jsonTime = json.getInteger("times");
        int times = jsonTime == null ? 0 : jsonTime;
        // 最多重发3次
        if (times >= 3 || times < 0) {
            return;
        }

        BalLogUtil.info("BalMsgUtil.rePublish start : queueName={},time={},param={}", queueName, times, param);
        String appId = json.getString("appid");
        json.put("times", ++times);

        MessagePublisher publisher = null;
        try {
            publisher = MQFactory.get().createPartitionPublisher("bal_queue", queueName, PartitionStrategy.APP_ID);
            publisher.publish(json, appId);
        } finally {
            // The publisher is closed even when publish throws, and the exception still reaches
            // the consumer.
            if (publisher != null) {
                publisher.close();
            }
        }
    }

    /**
     * 检查ReUpdateMsg中的id在异步表中是否仍然存在，不存在则回滚当前事务
     */
    static void checkMsgExists(ReUpdateMsg param, TXHandle tx) {
        BalLogUtil.info("BalMsgUtil.checkMsgExists start");
        Set<Object> ids = param.getIds();
        String sql = "SELECT FID FROM " + param.getBal().getOrCreateAsyncInfoTb(param.occDb) + " WHERE FID "
            + QFUtil.getIdsFilter(ids);

        // Start with every requested id and strike out each one still found. For example, ids
        // {5,7} with only row 5 left gives errorIds {7}, so the caller's transaction is marked for
        // rollback.
        Set<Object> errorIds = new HashSet<>(ids);
        try (DataSet dataSet = DB.queryDataSet("checkMsgExists", param.occDb, sql)) {
            int idx = dataSet.getRowMeta().getFieldIndex("FID");
            for (Row row : dataSet) {
                errorIds.remove(row.getLong(idx));
            }
        }

        if (!errorIds.isEmpty()) {
            // tx belongs to the caller. This only marks it, so the caller's reupdate work is not
            // committed.
            tx.markRollback();
            String msg = ResManager.loadKDString("警告信息：单据已在其他请求处理完毕，当前请求不能重复处理，已回滚。",
                "BalManager_1", "bos-biz-balance");
            BalLogUtil.saveWarn("BalManager", "param=" + param + ", errorIds=" + errorIds, "checkMsgExist", msg);
            // clearUpdateInfo reads this flag later, so false here leaves the async rows in place.
            param.setMsgSuccess(false);
        } else {
            param.setMsgSuccess(true);
        }
        
        BalLogUtil.info("BalMsgUtil.checkMsgExists end, msgSuccess = {}", param.isMsgSuccess());
    }

    /**
     * 更新成功，则清理表
     */
    static void clearUpdateInfo(ReUpdateMsg param) {
        boolean success = param.isMsgSuccess();
        int size = param.getIds().size();
        
        BalLogUtil.info("BalMsgUtil.clearUpdateInfo start, msgSuccess = {}, ids.size = {}", success, size);
        
        // Skips when the check failed or when the id set is empty.
        if (success && size > 0) {
            //起新事务删除异步表记录
            try (TXHandle tx = TX.requiresNew("clearUpdateInfo")) {
                String sql = "DELETE FROM " + param.getBal().getOrCreateAsyncInfoTb(param.occDb) + " WHERE FID "
                    + QFUtil.getIdsFilter(param.getIds());
                try {
                    DB.execute(param.occDb, sql);
                } catch (Throwable t) {
                    // Any failure marks the delete for rollback before rethrowing, so a partial
                    // delete is not committed.
                    tx.markRollback();
                    throw t;
                }
            }
        }
    }

}
