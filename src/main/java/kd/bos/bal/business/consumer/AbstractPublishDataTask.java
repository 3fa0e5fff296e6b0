/*
 * Base for a runnable that publishes balance notifications for one message. run() loads the
 * config, then doNotify takes a distributed lock, waits the configured delay and calls the
 * subclass's pubMsg. After that, a semaphore keyed by account and lock key lets one holder ask
 * needRepublish and notify the MQ consumer again. Subclasses report published record IDs through
 * addPublished, which writes them back in batches with the subclass's update SQL, or call
 * invokeBalService, which queues failed calls for one retry. At the end of run, pending IDs or
 * retries are flushed and the counters are logged and recorded as metrics.
 */
package kd.bos.bal.business.consumer;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.business.core.BalManager;
import kd.bos.bal.business.metrics.BalMetricsHandle;
import kd.bos.bal.business.metrics.BalMsgMetrics;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.servicehelper.BalServiceHelper;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

abstract class AbstractPublishDataTask implements Runnable {
    protected DBRoute occDb;

    protected NotifyMsg info;
    protected String balName;
    protected String appId;

    /**
     * Pause in milliseconds before publishing, taken from the balance config; zero or less means
     * no pause.
     */
    protected int notifyDelayMs;

    /**
     * Number of distinct published IDs at which addPublished writes them back.
     */
    protected int notifyPubTimeBatch;


    protected static final IAppCache cache = AppCache.get("bal");

    AbstractPublishDataTask(NotifyMsg info) {
        this.info = info;
    }

    /**
     * Chooses what run() flushes at the end: published IDs when true, queued retries when false.
     */
    protected boolean useMq;

    /**
     * Counters for this run only, logged and copied into the metrics at the end.
     */
    private int flushCount;
    private int invokeCount;
    private int failCount;
    private int retryCount;
    private int retryFailCount;

    @Override
    public void run() {
        try {
            initInfo();
            doNotify();
        } catch (Throwable e) {
            BalLogUtil.saveError(AbstractPublishDataTask.class.getSimpleName(), String.valueOf(info), "run", e);
        } finally {
            // Runs even when setup or publishing throws, so the IDs or retries gathered so far are
            // still flushed.
            if (useMq) {
                tryFlushPublished2DB();
            } else {
                tryFlushMsgs();
            }
            BalLogUtil.info("AbstractPublishDataTask.run finally, flushCount = {}, invokeCount = {}, failCount = {}, retryCount = {}, retryFailCount = {}",
                    flushCount, invokeCount, failCount, retryCount, retryFailCount);
            handelMetrics();
        }
    }

    private void handelMetrics() {
        BalMsgMetrics metrics = this.getMetrics();
        metrics.setAppId(appId);
        metrics.setFormName(balName);
        metrics.setFailCount(failCount);
        metrics.setInvokeCount(invokeCount);
        metrics.setRetryCount(retryCount);
        metrics.setRetryFailCount(retryFailCount);
        metrics.setFlushCount(flushCount);
        metrics.setMQ(useMq);
        BalMetricsHandle.recordMsg(metrics);
    }

    protected abstract BalMsgMetrics getMetrics();

    private void initInfo() {
        this.useMq = BalConfig.isServiceByMQ();
        this.balName = info.getBal();
        this.appId = info.getAppId();
        this.occDb = DBRoute.of(info.getDbKey());
        BalConfig cfg = BalConfig.loadBalConfig(balName);
        this.notifyDelayMs = cfg.getNotifyDelayMs();
        this.notifyPubTimeBatch = cfg.getNotifyPubTimeBatch();
        initInfo(BalanceTB.getBalanceTB(balName), cfg);
        BalLogUtil.info("AbstractPublishDataTask.initInfo, useMq = {}, notifyDelayMs = {}, notifyPubTimeBatch={}",
                useMq, this.notifyDelayMs, this.notifyPubTimeBatch);
    }

    protected abstract void initInfo(BalanceTB balanceTB, BalConfig cfg);

    private void doNotify() throws InterruptedException {
        String lockKey = this.info.getDLockKey();
        try (DLock lock = DLock.create(lockKey)) {
            // Only the lock holder publishes; a task that loses the race returns without the
            // republish check.
            if (lock.tryLock()) {
                if (notifyDelayMs > 0) {
                    Thread.sleep(notifyDelayMs);
                }
                pubMsg();
            } else {
                BalLogUtil.info("AbstractPublishDataTask.doNotify, tryLock = false");
                return;
            }
        }
        // 发布完成并释放锁后，检查是否需要再次发布
        handRepublish();
    }

    private void handRepublish() {
        String notifyKey = RequestContext.getOrCreate().getAccountId() + "_notify_" + this.info.getDLockKey();
        boolean republish = false;
        boolean hasSemaphore = false;
        try (BalSemaphore semaphore = BalMsgUtil.getOrCreate(notifyKey)) {
            // Only the task that gets the permit checks needRepublish, so tasks that finish at the
            // same time do not all notify the consumer again.
            hasSemaphore = semaphore.acquire(1);
            if (hasSemaphore) {
                republish = needRepublish();
                if (republish) {
                    BalManager.notifyMQConsumer(this.info);
                }
            }
        }
        BalLogUtil.info("AbstractPublishDataTask.handRepublish, hasSemaphore = {}, republish = {}", hasSemaphore, republish);
    }

    protected abstract boolean needRepublish();

    protected abstract void pubMsg();

    static class ReTryMsg {
        final String serviceName;
        final String app;
        final JSONObject param;

        ReTryMsg(String serviceName, String app, JSONObject param) {
            this.serviceName = serviceName;
            this.app = app;
            this.param = param;
        }
    }

    /**
     * The TreeSet drops duplicate IDs and keeps them in ascending order, so each record is updated
     * once per flush.
     */
    private final Set<Long> publishedCacheIds = new TreeSet<>();

    /**
     * E.g. with notifyPubTimeBatch 500 the 500th distinct ID triggers a write-back; a batch size
     * of 0 or less writes back on every add.
     */
    protected void addPublished(Long recordId) {
        publishedCacheIds.add(recordId);
        // 达到批量数后刷新一次，减少性能影响
        if (publishedCacheIds.size() >= this.notifyPubTimeBatch) {
            tryFlushPublished2DB();
        }
    }

    protected abstract String getUpdateSql4Flush2DB();

    protected void tryFlushPublished2DB() {
        if (publishedCacheIds.isEmpty()) {
            return;
        }
        String updateSql = getUpdateSql4Flush2DB();
        // With no update SQL the cached IDs are kept, not cleared.
        if (updateSql == null) {
            return;
        }
        List<Object[]> sqlParams = new ArrayList<>(publishedCacheIds.size());
        try (TXHandle tx = TX.requiresNew("tryFlushPublished2DB")) {
            try {
                Date now = new Date();
                for (Long publishedCacheId : publishedCacheIds) {
                    // Each row binds the current time first and the record ID second, so the
                    // subclass SQL must take its parameters in that order; all rows share one
                    // timestamp.
                    sqlParams.add(new Object[]{now, publishedCacheId});
                }
                DB.executeBatch(occDb, updateSql, sqlParams);
                flushCount++;
            } catch (Throwable e) {
                // On failure the batch is rolled back and logged; the finally still clears the
                // IDs, so this task does not write them again.
                tx.markRollback();
                BalLogUtil.saveError(AbstractPublishDataTask.class.getSimpleName(), String.valueOf(publishedCacheIds), "tryFlushPublished2DB", e);
            } finally {
                publishedCacheIds.clear();
            }
        }
    }

    private void tryFlushMsgs() {
        if (reTryMsgs.isEmpty()) {
            return;
        }
        // tryPublishMsg catches its own errors, so each queued message is tried once, and the
        // queue is emptied whether or not the retries succeed; failed retries are only counted.
        try {
            for (ReTryMsg reTryMsg : reTryMsgs) {
                this.tryPublishMsg(reTryMsg);
            }
        } finally {
            reTryMsgs.clear();
        }
    }

    private void tryPublishMsg(ReTryMsg reTryMsg) {
        try {
            Object result = BalServiceHelper.invokeBalService(reTryMsg.app, reTryMsg.serviceName, balName, reTryMsg.param.toJSONString());
            retryCount++;
            // Success means the service returned the string "1"; retryCount grows only when the
            // call returns, not when it throws.
            boolean success = "1".equals(result);
            if (!success) {
                retryFailCount++;
                BalLogUtil.warn("invokeBalService failed, param = {}", reTryMsg.param);
            }
        } catch (Throwable e) {
            BalLogUtil.error("BalTxNotifyTask", reTryMsg.param.toString(), "tryPublishMsg", e);
        }
    }

    /**
     * Exceptions from the service reach the subclass; a result other than "1" is counted and
     * queued for one later retry.
     */
    protected void invokeBalService(String serviceName, String appId, JSONObject param) {
        Object result;
        result = BalServiceHelper.invokeBalService(appId, serviceName, balName, param.toJSONString());
        invokeCount++;
        boolean success = "1".equals(result);
        if (!success) {
            failCount++;
            addReTryMsgs(new ReTryMsg(serviceName, appId, param));
        }
    }

    /**
     * Queue size at which addReTryMsgs retries at once instead of waiting for run() to end.
     */
    private int reTryBatch = 100;

    private void addReTryMsgs(ReTryMsg msg) {
        this.reTryMsgs.add(msg);
        // 100次重试一次，性能影响
        if (this.reTryMsgs.size() >= this.reTryBatch) {
            tryFlushMsgs();
        }
    }

    private final List<ReTryMsg> reTryMsgs = new ArrayList<>(8);

}
