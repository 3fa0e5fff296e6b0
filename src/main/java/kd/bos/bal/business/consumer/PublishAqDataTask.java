/*
 * Splits the rows of a bal's temp table aqTb into bill-id ranges and runs one MoveAqDataTask per
 * range to move them into asTb. initInfo must run before pubMsg, because it resolves both table
 * names and the batch sizes from BalConfig. pubMsg builds up to 100 ranges through getNextBillId
 * and getLastBillId. The first range runs on the calling thread and the others go to pooled
 * executors. The per-task counters are then summed into metrics, and an AS notification is sent so
 * the next stage can go on. needRepublish reports whether aqTb still holds any row.
 */
package kd.bos.bal.business.consumer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.business.core.BalManager;
import kd.bos.bal.business.metrics.BalAQMsgMetrics;
import kd.bos.bal.business.metrics.BalMsgMetrics;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.BalPoolUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.db.DB;
import kd.bos.threads.DynamicExecutorService;
import kd.bos.trace.util.TraceIdUtil;

/**
 * 定时任务同步业务
 */
@SuppressWarnings("AlibabaClassNamingShouldBeCamel")
class PublishAqDataTask extends AbstractPublishDataTask {

    //需要迁移的表名
    private String asTb;
    private String aqTb;

    private int notifyTopMoveBatch;
    private int notifyAqDelBatch;
    private int notifyAqMoveBatch;

    /**
     * Start time is stamped at construction, before initInfo or pubMsg run.
     */
    private BalAQMsgMetrics metrics = new BalAQMsgMetrics();

    PublishAqDataTask(NotifyMsg info) {
        super(info);
        this.metrics.setStartTime(new Date());
    }

    @Override
    protected BalMsgMetrics getMetrics() {
        return metrics;
    }

    @Override
    protected void initInfo(BalanceTB bal, BalConfig cfg) {
        this.asTb = bal.getOrCreateAsyncInfoTb(this.occDb);
        this.aqTb = bal.getOrCreateTempAsyncInfoTb(this.occDb);
        this.notifyTopMoveBatch = cfg.getNotifyTopMoveBatch();
        this.notifyAqDelBatch = cfg.getNotifyAqDelBatch();
        this.notifyAqMoveBatch = cfg.getNotifyAqMoveBatch();
    }

    @Override
    protected void pubMsg() {
        moveAqData();
    }

    private void moveAqData() {
        BalLogUtil.info("PublishAqDataTask.moveAqData started, notifyTopMoveBatch = {}, notifyAqDelBatch = {}, notifyAqMoveBatch = {}",
                notifyTopMoveBatch, notifyAqDelBatch, notifyAqMoveBatch);

        // Starting at 0 means the first range is (0, x], so bill ids of 0 or less are never
        // picked.
        long fromBillId = 0;
        //最多划分 100 个区间
        List<long[]> ranges = new ArrayList<>(100);
        int i = 0;
        // At most 100 ranges per run. Rows past the last boundary are left in aqTb, and
        // needRepublish then returns true.
        for (; i < 100; i++) {
            //每个线程处理的数据范围，区间范围为 (fromId, toId]
            long toBillId = getNextBillId(fromBillId);
            if (toBillId != -1) {
                ranges.add(new long[]{fromBillId, toBillId});
                fromBillId = toBillId;
            } else {//剩余数据不足一段
                //获取临时表最后一个billId，this.moveAqData中会查询到这个billId为止的数据
                toBillId = getLastBillId();
                // Example: boundaries end at 900 while the highest bill id is 950, so (900,950] is
                // added. If the highest is 900 or no row exists, no range is added.
                if (toBillId != -1 && toBillId > fromBillId) {
                    ranges.add(new long[]{fromBillId, toBillId});
                }
                break;
            }
        }
        moveAqData(ranges);
        BalLogUtil.info("PublishAqDataTask.pubMsg end ranges.size = {}, queryCount = {}", ranges.size(), i);
    }

    private long getNextBillId(long fromBillId) {
        // notifyTopMoveBatch is put into the TOP clause of an ascending scan after fromBillId. The
        // bill id returned becomes the closed end of the next range, and -1 means no row was
        // returned.
        String sql = " SELECT TOP 1," + this.notifyTopMoveBatch + " FBILLID FROM " + this.aqTb +
                " WHERE FBILLID > " + fromBillId + " ORDER BY FBILLID ASC ";
        try (DataSet rows = DB.queryDataSet("getNextBillId", this.occDb, sql)) {
            return rows.hasNext() ? rows.next().getLong("FBILLID") : -1L;
        }
    }

    private long getLastBillId() {
        String sql = " SELECT TOP 1 FBILLID FROM " + this.aqTb +
                " ORDER BY FBILLID DESC ";
        try (DataSet rows = DB.queryDataSet("getLastBillId", this.occDb, sql)) {
            return rows.hasNext() ? rows.next().getLong("FBILLID") : -1L;
        }
    }

    @Override
    protected String getUpdateSql4Flush2DB() {
        return null;
    }

    private void moveAqData(List<long[]> ranges) {
        if (ranges.isEmpty()) {
            return;
        }
        BalLogUtil.info("PublishAqDataTask.moveAqData started");
        int[] resultCount = new int[]{0, 0, 0, 0, 0};
        List<Future<int[]>> results = new ArrayList<>();
        String traceId = TraceIdUtil.getCurrentTraceIdString();
        // Walks backwards so the ranges at index 1 and above are all submitted before index 0 runs
        // on this thread.
        for (int i = ranges.size() - 1; i >= 0; i--) {
            long[] range = ranges.get(i);
            MoveAqDataTask task = new MoveAqDataTask(this.balName, this.appId, range[0], range[1])
                    .setTb(this.aqTb, this.asTb, this.occDb)
                    .setBatch(notifyAqMoveBatch, notifyAqDelBatch)
                    .setParentTraceId(traceId);
            //第一个区间在当前线程同步处理
            if (i == 0) {
                mergeCount(resultCount, task.call());
                continue;
            }
            results.add(moveAqDataAsync(task));
        }
        // Waits for every async range before the AS notification, so the notification follows the
        // moves that finished.
        handleResult(resultCount, results);
        //发消息直接 as -> 总表
        BalManager.notifyMQConsumer(new NotifyMsg(this.occDb.getRouteKey(), this.appId, this.balName, NotifyMsg.NOTIFY_AS));

        BalLogUtil.info("PublishAqDataTask.moveAqData end, dataSize = {}, moveSize = {}, moveCount = {}, delSize = {}, delCount = {}",
                resultCount[0], resultCount[1], resultCount[2], resultCount[3], resultCount[4]);
        // The metrics slots follow the order of MoveAqDataTask.call: data, move size, move count,
        // delete size, delete count.
        this.metrics.setDataSize(resultCount[0]);
        this.metrics.setMoveSize(resultCount[1]);
        this.metrics.setMoveCount(resultCount[2]);
        this.metrics.setDelSize(resultCount[3]);
        this.metrics.setDelCount(resultCount[4]);
    }

    private void handleResult(int[] resultCount, List<Future<int[]>> results) {
        int futureSize = results.size();
        int errorSize = 0;
        for (Future<int[]> result : results) {
            try {
                // Each future is waited on for up to 30 minutes. A failure or timeout is counted
                // and logged, and that range then adds nothing to the totals.
                mergeCount(resultCount, result.get(30, TimeUnit.MINUTES));
            } catch (Exception e) {
                errorSize++;
                BalLogUtil.error("PublishAqDataTask.moveAqDataAsync Future.get() error", e);
            }
        }
        BalLogUtil.info("PublishAqDataTask.handleResult, futureSize = {}, errorSize = {}", futureSize, errorSize);
    }

    private Future<int[]> moveAqDataAsync(MoveAqDataTask task) {
        DynamicExecutorService executor = BalPoolUtil.getMoveAqExecutor();
        try {
            return executor.submit(task);
        } catch (RejectedExecutionException ex) {
            BalLogUtil.info("PublishAqDataTask.moveAqDataAsync execute Rejected");
            // On rejection the task is offered to a second executor.
            executor = BalPoolUtil.getMoveAqExecutorByAcc();
            try {
                return executor.submit(task);
            } catch (RejectedExecutionException ex2) {
                BalLogUtil.info("PublishAqDataTask.moveAqDataAsync executeByAcc Rejected");
            }
            // If both pools reject, the task runs on this thread inside a FutureTask. Any
            // exception is then held in the future and comes out of get in handleResult.
            FutureTask<int[]> futureTask = new FutureTask<>(task);
            futureTask.run();
            return futureTask;
        }
    }

    private void mergeCount(int[] resultCount, int[] tempResult) {
        // Adds element by element. Both arrays have five slots, the length returned by
        // MoveAqDataTask.call.
        for (int i = 0, len = resultCount.length; i < len; i++) {
            resultCount[i] += tempResult[i];
        }
    }

    @Override
    protected boolean needRepublish() {
        // Looks at a single row only: any row left in aqTb makes this true.
        String sql = "SELECT TOP 1 FID FROM " + this.aqTb;
        try (DataSet data = DB.queryDataSet("needRepublish", this.occDb, sql)) {
            return data.hasNext();
        }
    }

}
