/*
 * Publishes rows from the balance table's async-info table as grouped re-update messages, either
 * to the MQ queue "bal_queue" under "bal.recal" or, without a publisher, through the
 * "mockReUpdateMsg" service call. pubAsMsg reads the table in pages of notifyTopAllBatch rows
 * ordered by FID, keeping only rows never published or published before a cutoff. Each page is
 * re-sorted by rule, bill, operation and migration flag so that equal keys sit together, then cut
 * into messages of at most notifyBillBatch ids. initInfo must run before pubMsg or needRepublish,
 * because both build SQL from asTb.
 */
package kd.bos.bal.business.consumer;

import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.business.metrics.BalASMsgMetrics;
import kd.bos.bal.business.metrics.BalMsgMetrics;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.db.DB;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.partition.PartitionStrategy;

/**
 * 全表查询时，写入MQ或发送RPC时，批量切分。其他同 {@link PublishTxDataTask}
 */
class PublishAsDataTask extends AbstractPublishDataTask {

    /**
     * Copied from BalConfig in initInfo: the page size of each query, the most ids in one message,
     * and how many minutes old a publish time must be before the row is sent again.
     */
    private int notifyBillBatch;
    private int notifyAllAsyncMin;
    private int notifyTopAllBatch;

    /**
     * Sums over every page of one pubAsMsg run; they are written into metrics once paging stops.
     */
    private int totalCount;
    private int totalPubCount;

    private String asTb;
    /**
     * Assigned only when useMq is true, so getUpdateSql4Flush2DB returns null on the service-call
     * path.
     */
    private String updateSql;
    private BalASMsgMetrics metrics;

    PublishAsDataTask(NotifyMsg info) {
        super(info);
        this.info = info;
        metrics = new BalASMsgMetrics();
        metrics.setStartTime(new Date());
    }

    @Override
    protected BalMsgMetrics getMetrics() {
        return metrics;
    }

    @Override
    protected void initInfo(BalanceTB bal, BalConfig cfg) {
        asTb = bal.getOrCreateAsyncInfoTb(occDb);
        notifyAllAsyncMin = cfg.getNotifyAllAsyncMin();
        notifyBillBatch = cfg.getNotifyBillBatch();
        notifyTopAllBatch = cfg.getNotifyTopAllBatch();
    }

    @Override
    protected void pubMsg() {
        pubAsMsg();
    }

    private void pubAsMsg() {
        BalLogUtil.info(
                "PublishAsDataTask.pubAsMsg start, notifyTopAllBatch = {}, notifyBillBatch = {}, notifyAllAsyncMin = {}",
                notifyTopAllBatch, notifyBillBatch, notifyAllAsyncMin);
        // 设置表中数据时间，只找该消息之前发送的数据
        Date now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        // With notifyAllAsyncMin = 5, a run starting at time T selects rows with no publish time
        // or one earlier than T minus 5 minutes, so rows sent in the last 5 minutes are skipped.
        calendar.add(Calendar.MINUTE, -notifyAllAsyncMin);
        Date limitTime = calendar.getTime();

        long lastId = 0;
        // 分批处理，最多循环100批
        int i = 0;
        // Each call returns the highest FID of a full page, or 0 after a short page. With a page
        // size of 1000 and 2500 waiting rows, the pages hold 1000, 1000 and 500 rows, and the loop
        // breaks at i = 2.
        for (; i < 100; i++) {
            lastId = pubAsMsg(lastId, limitTime);
            if (lastId == 0) {
                break;
            }
        }
        BalLogUtil.info("PublishAsDataTask.pubAsMsg end, loop = {}, totalCount = {}, totalPubCount = {}", i, totalCount,
                totalPubCount);
        metrics.setTotalCount(totalCount);
        metrics.setTotalPubCount(totalPubCount);
    }

    private long pubAsMsg(long lastId, Date limitTime) {
        MessagePublisher pub = null;
        int count = 0;

        int pubCount = 0;
        // 全表查询时发 MQ或RPC，防止数据量大，对数据进行切分
        int topSelect = notifyTopAllBatch;

        DataSet datas = null;
        try {
            // Keyset paging: after the first page only rows above the last FID are read, so no row
            // is read twice within one run.
            String lastIdStr = lastId > 0 ? " AND FID >" + lastId : "";
            String sql = " SELECT TOP " + topSelect + " FID,FRULEID,FXDBFLAG,FBILLENTITY,FOP FROM " + asTb
                    + " WHERE (FPUBLISHTIME < ? OR FPUBLISHTIME IS NULL) " + lastIdStr + "  ORDER BY FID ASC ";
            datas = DB.queryDataSet("PublishAsDataTask.pubAsMsg", this.occDb, sql, new Object[] {limitTime});
            // TOP picks rows by FID, and this in-memory re-sort puts equal group keys next to each
            // other, which the grouping loop below depends on.
            datas = datas.orderBy(new String[] {"FRULEID ASC", "FBILLENTITY ASC", "FOP ASC", "FXDBFLAG ASC"});
            if (useMq) {
                // A publisher is opened for each page and closed in the finally block.
                pub = MQFactory.get().createPartitionPublisher("bal_queue", "bal.recal", PartitionStrategy.APP_ID);
                updateSql = "UPDATE " + asTb + " SET FPUBLISHTIME = ? WHERE FID = ?";
            }

            TreeSet<Long> ids = new TreeSet<>();
            String preRuleId = null;
            String preBill = null;
            String preOp = null;
            int preXdbFlag = -1;

            RowMeta rowMeta = datas.getRowMeta();
            int idxRuleId = rowMeta.getFieldIndex("FRULEID");
            int idxXdbFlag = rowMeta.getFieldIndex("FXDBFLAG");
            int idxId = rowMeta.getFieldIndex("FID");
            int idxOp = rowMeta.getFieldIndex("FOP");
            int idxBill = rowMeta.getFieldIndex("FBILLENTITY");

            for (Row row : datas) {
                String ruleId = row.getString(idxRuleId);
                int xdbFlag = row.getInteger(idxXdbFlag);
                Long id = row.getLong(idxId);
                lastId = Math.max(lastId, id);
                count++;

                String op = row.getString(idxOp);
                String bill = row.getString(idxBill);

                // The first row only seeds the group key, because no earlier group exists to
                // compare with.
                if (preRuleId == null) {
                    ids.add(id);

                    // 第一行，记录对比项
                    preRuleId = ruleId;
                    preXdbFlag = xdbFlag;
                    preBill = bill;
                    preOp = op;
                    continue;
                }

                if (isSameGroup(preRuleId, preXdbFlag, preBill, preOp, ruleId, xdbFlag, bill, op)) {
                    ids.add(id);
                    // Large groups are split. With notifyBillBatch = 3, a group of 7 ids goes out
                    // as messages of 3, 3 and 1; the last message is sent when the key changes or
                    // after the loop.
                    if (ids.size() >= notifyBillBatch) {
                        doPubAsMsg(pub, ids, ruleId, bill, op);
                        pubCount++;
                        ids.clear();
                    }
                    continue;
                }

                // 不相同，发消息，重置对比项
                doPubAsMsg(pub, ids, preRuleId, preBill, preOp);
                pubCount++;
                ids.clear();

                ids.add(id);
                preRuleId = ruleId;
                preXdbFlag = xdbFlag;
                preBill = bill;
                preOp = op;
            }

            // 发送剩余的一组
            if (!ids.isEmpty()) {
                doPubAsMsg(pub, ids, preRuleId, preBill, preOp);
                pubCount++;
            }

        } finally {
            if (datas != null) {
                datas.close();
            }
            if (pub != null) {
                pub.close();
            }
        }

        totalCount += count;
        totalPubCount += pubCount;

        // The return below gives 0 when the page held fewer than topSelect rows, which tells the
        // caller that the table is exhausted.
        BalLogUtil.info("PublishAsDataTask.pubAsMsg, lastId = {}, limitTime = {}, count = {}, pubCount = {}", lastId,
                limitTime, count, pubCount);

        // 说明这批数据已经处理完成，变量清零
        return count >= topSelect ? lastId : 0;
    }

    /**
     * 联系MQ，哪怕pub null也调用前端，方便测试
     */
    private void doPubAsMsg(MessagePublisher pub, TreeSet<Long> ids, String ruleId, String bill, String op) {
        // Guard for the tail call, since ids is cleared right after a full batch is sent.
        if (ids.isEmpty()) {
            return;
        }
        JSONObject param = new JSONObject();
        param.put("db", this.occDb.getRouteKey());
        param.put("appid", this.appId);
        param.put("op", op);
        param.put("ids", ids);
        param.put("ruleId", ruleId);
        param.put("bill", bill);
        param.put("bal", balName);
        try {
            // The ids are recorded as published only after a successful MQ send; the service-call
            // path records nothing.
            if (pub != null) {
                pub.publish(param.toJSONString(), this.appId);
                for (Long id : ids) {
                    addPublished(id);
                }
            } else {
                invokeBalService("mockReUpdateMsg", this.appId, param);
            }
        } catch (Throwable e) {
            BalLogUtil.saveError("PublishAsDataTask", String.valueOf(param), "doPubAsMsg", e);
        }
    }

    private boolean isSameGroup(String preRuleId, int preXdbFlag, String preBill, String preOp, String ruleId,
            int xdbFlag, String bill, String op) {
        // Rows form one message only when all four fields match.
        return preXdbFlag == xdbFlag && preRuleId.equals(ruleId) && preBill.equals(bill) && preOp.equals(op);
    }

    @Override
    protected boolean needRepublish() {
        // True if the table has any row at all, whatever its publish time.
        String sql = "SELECT TOP 1 FID FROM " + asTb;
        try (DataSet data = DB.queryDataSet("needRepublish", this.occDb, sql)) {
            return data.hasNext();
        }
    }

    @Override
    protected String getUpdateSql4Flush2DB() {
        return this.updateSql;
    }
}
