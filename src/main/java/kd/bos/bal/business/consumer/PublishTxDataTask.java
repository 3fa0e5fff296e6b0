/*
 * Sends transaction ids from the balance table's transaction table, either handled in this
 * process, published to "bal_queue" under "bal.tx_update", or passed to the "mockTxMsg" service.
 * pubTxMsg reads pages of notifyTopPartBatch rows ordered by FTXID, keeping only rows never
 * published or published before a cutoff. It re-sorts each page by migration flag and sends
 * batches of at most notifyTxBatch ids that share one flag. initInfo must run first, since txTb is
 * used in every query.
 */
package kd.bos.bal.business.consumer;

import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.business.core.BalInnerUtil;
import kd.bos.bal.business.metrics.BalMsgMetrics;
import kd.bos.bal.business.metrics.BalTXMsgMetrics;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.db.DB;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.partition.PartitionStrategy;

import org.apache.commons.lang3.StringUtils;

/**
 * 查询事务表数据，发MQ或RPC消息，分多次查询
 */
class PublishTxDataTask extends AbstractPublishDataTask {

    /**
     * Set in initInfo: the most ids in one message, the age in minutes a publish time must exceed,
     * the page size, and whether batches are handled in this process instead of being sent.
     */
    private int notifyTxBatch;
    private int notifyPartAsyncMin;
    private int notifyTopPartBatch;
    private boolean singleThreadMode;

    private String txTb;

    /**
     * Set only when useMq is true; otherwise getUpdateSql4Flush2DB returns null.
     */
    private String updateSql;

    private int totalCount;
    private int totalPubCount;
    /**
     * Its totals are refreshed after every page, so they stay current even if a later page throws.
     */
    private BalTXMsgMetrics metrics = new BalTXMsgMetrics();

    PublishTxDataTask(NotifyMsg info) {
        super(info);
        metrics.setStartTime(new Date());
    }

    @Override
    protected BalMsgMetrics getMetrics() {
        return metrics;
    }

    @Override
    protected void initInfo(BalanceTB bal, BalConfig cfg) {
        txTb = bal.getOrCreateTxTb(occDb);
        singleThreadMode = cfg.isSingleThreadMode();
        notifyPartAsyncMin = cfg.getNotifyPartAsyncMin();
        notifyTxBatch = cfg.getNotifyTxBatch();
        notifyTopPartBatch = cfg.getNotifyTopPartBatch();
    }

    @Override
    protected void pubMsg() {
        pubTxMsg();
    }

    private void pubTxMsg() {
        BalLogUtil.info(
                "PublishTxDataTask.pubAsMsg start, singleThreadMode = {}, notifyTopPartBatch = {}, notifyTxBatch = {}, notifyPartAsyncMin = {}",
                singleThreadMode, notifyTopPartBatch, notifyTxBatch, notifyPartAsyncMin);

        // 设置表中数据时间，只找该消息之前发送的数据
        Date now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        // Only rows never published, or published more than notifyPartAsyncMin minutes before this
        // run started, are picked up.
        calendar.add(Calendar.MINUTE, -notifyPartAsyncMin);
        Date limitTime = calendar.getTime();

        long lastId = 0;
        // 分批处理，最多循环100批
        int i = 0;
        // At most 100 pages per run. A page shorter than the page size returns 0 and stops the
        // loop.
        for (; i < 100; i++) {
            lastId = pubTxMsg(lastId, limitTime);
            if (lastId == 0) {
                break;
            }
        }
        BalLogUtil.info("PublishTxDataTask.pubAsMsg end, loop = {}, totalCount = {}, totalPubCount = {}", i, totalCount,
                totalPubCount);
    }

    /**
     * 
     * @param lastTxId 上一次发消息的事务
     * @param limitTime 事务要小于此时间戳
     */
    @SuppressWarnings("resource")
    private long pubTxMsg(long lastTxId, Date limitTime) {
        // 得到队列
        MessagePublisher pub = null;
        DataSet txData = null;
        int count = 0;

        int pubCount = 0;
        // 防止数据量大，对数据进行切分
        int topSelect = notifyTopPartBatch;
        try {
            // Keyset paging on FTXID keeps later pages from reading rows already seen in this run.
            String lastIdStr = lastTxId > 0 ? " AND FTXID >" + lastTxId : "";
            // 查询一批事务数据
            String sql = " SELECT TOP " + topSelect + " FTXID,FXDBFLAG FROM " + txTb
                    + " WHERE (FPUBLISHTIME < ? OR FPUBLISHTIME IS NULL) " + lastIdStr + " ORDER BY FTXID ASC ";
            txData = DB.queryDataSet("BalTxNotifyTask.pubPartAsyncTxMsg", this.occDb, sql, new Object[] {limitTime});
            // Sorting by flag makes rows with the same flag adjacent, so each flag forms one run
            // of batches.
            txData = txData.orderBy(new String[] {"FXDBFLAG ASC", "FTXID ASC"});
            if (useMq) {
                pub = MQFactory.get().createPartitionPublisher("bal_queue", "bal.tx_update",
                        PartitionStrategy.APP_ID);
                updateSql = "UPDATE " + txTb + " SET FPUBLISHTIME = ? WHERE FTXID = ? ";
            }

            // ----迁移标记相同
            TreeSet<Long> txs = new TreeSet<>();
            // The value -1 marks that no row has been seen yet.
            int preXdbFlag = -1;

            RowMeta rowMeta = txData.getRowMeta();
            int idxXdbFlag = rowMeta.getFieldIndex("FXDBFLAG");
            int idxTx = rowMeta.getFieldIndex("FTXID");

            for (Row row : txData) {
                // 得到自增id，记录最大自增id
                Long tx = row.getLong(idxTx);
                // lastTxId ends up as the largest id on the page, which is where the next page
                // resumes.
                lastTxId = Math.max(lastTxId, tx);
                count++;

                // 判断如果迁移标记相同，则是同一组；否则，则发消息
                int xdbFlag = row.getInteger(idxXdbFlag);
                // 第一次循环，txIds为空
                if (preXdbFlag == -1) {
                    txs.add(tx);
                    preXdbFlag = xdbFlag;
                    continue;
                }
                // 迁移标记相同
                if (preXdbFlag == xdbFlag) {
                    txs.add(tx);
                    // 达到批量数
                    if (txs.size() >= notifyTxBatch) {
                        // 发送此批事务
                        doPubTxMsg(pub, txs);
                        pubCount++;
                        txs.clear();
                    }
                    continue;
                }

                // 迁移标记变化，
                // 1先发此组
                doPubTxMsg(pub, txs);
                pubCount++;
                txs.clear();
                // 2重置迁移标记
                txs.add(tx);
                preXdbFlag = xdbFlag;
            }

            // 最后发,如果未达到某一组的统计个数，则一直发到最后一个
            if (!txs.isEmpty()) {
                // Sends the last partial batch. Skipping this would leave it until a later run.
                doPubTxMsg(pub, txs);
                pubCount++;
            }
        } finally {
            if (txData != null) {
                txData.close();
            }
            if (pub != null) {
                pub.close();
            }
        }

        totalCount += count;
        totalPubCount += pubCount;
        BalLogUtil.info("PublishTxDataTask.pubTxMsg, lastId = {}, limitTime = {}, count = {}, pubCount = {}", lastTxId,
                limitTime, count, pubCount);

        metrics.setTotalCount(totalCount);
        metrics.setTotalPubCount(totalPubCount);

        // 说明这批数据已经处理完成，变量清零
        return count >= topSelect ? lastTxId : 0;
    }

    /**
     * 联系MQ，哪怕pub null也调用前端，方便测试
     */
    private void doPubTxMsg(MessagePublisher pub, TreeSet<Long> txs) {
        if (txs.isEmpty()) {
            return;
        }
        // 同进程单线程执行
        if (singleThreadMode) {
            // txs is cleared by the caller after this returns, so the handler gets its own copy.
            BalInnerUtil.handleTxMsg(new TxMsg(BalanceTB.getBalanceTB(balName), this.occDb, new HashSet<>(txs)));
            return;
        }

        // The ids travel as one comma-separated string, in ascending order because txs is a
        // TreeSet.
        String txFs = StringUtils.join(txs, ",");
        JSONObject param = new JSONObject();
        param.put("db", this.occDb.getRouteKey());
        param.put("txs", txFs);
        param.put("bal", balName);
        param.put("appid", this.appId);
        try {
            if (pub != null) {
                pub.publish(param.toJSONString(), this.appId);
                for (Long tx : txs) {
                    addPublished(tx);
                }
            } else {
                invokeBalService("mockTxMsg", this.appId, param);
            }
        } catch (Throwable e) {
            // Errors are logged and swallowed, so later batches still go out, but these ids are
            // not recorded as published.
            BalLogUtil.saveError("PublishTxDataTask", String.valueOf(param), "doPubTxMsg", e);
        }
    }

    @Override
    protected boolean needRepublish() {
        // Reports true while any row remains in the table, published or not.
        String sql = "SELECT TOP 1 FTXID FROM " + txTb;
        try (DataSet data = DB.queryDataSet("needRepublish", this.occDb, sql)) {
            return data.hasNext();
        }
    }

    @Override
    protected String getUpdateSql4Flush2DB() {
        return this.updateSql;
    }
}
