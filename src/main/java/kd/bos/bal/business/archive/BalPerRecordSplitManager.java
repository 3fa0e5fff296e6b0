/*
 * Runs per-record split tasks stored as bal_per_record_split rows, and reports which split period
 * applies to a balance table. consumerTask locks the task id, loads the task and marks it running.
 * It then walks the balance table's physical tables in sorted order, starting from the last
 * recorded table and id, and feeds id ranges to PerRecordSplit. Progress (last table and id) and
 * the final status are written back in their own transactions, whether processing succeeds or
 * fails. getSplitPeriod reads the newest task period for each account and table and caches it until
 * a task of that table ends.
 */
package kd.bos.bal.business.archive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.business.sparse.SparseSeq;
import kd.bos.bal.business.sparse.SparseSeqParam;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.BalTaskUtil;
import kd.bos.bal.common.TaskMsg;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.util.TraceIdUtil;

/**
 * 单向链拆分任务管理, 可通过 getSplitPeriod 查询余额表的拆分期间
 */
public class BalPerRecordSplitManager {

    /**
     * Entity name used to load and save task rows and to query the latest split period.
     */
    public static final String taskEntity = "bal_per_record_split";

    /**
     * Only the holder of the per-task lock processes a message. When the lock is not acquired, the
     * message is only logged, taskInfo stays null and nothing is saved. The finally block saves
     * whatever state taskInfo reached, including progress set by handleTaskMsg before a failure.
     */
    public static void consumerTask(final TaskMsg msg) {
        DynamicObject taskInfo = null;
        String lockKey = "bal_per_record_split_" + msg.getTaskId();
        try (final DLock lock = DLock.create(lockKey)) {
            if (lock.tryLock()) {
                taskInfo = BusinessDataServiceHelper.loadSingle(Long.valueOf(msg.getTaskId()), taskEntity);
                if (taskInfo == null) {
                    BalLogUtil.info("TaskMsg not exsist:" + msg);
                    return;
                }
                taskInfo.set("tasktraceid", TraceIdUtil.getCurrentTraceIdString());
                taskInfo.set("errormsg_tag", null);
                taskInfo.set("status", "B");
                // Status B is committed in its own transaction before the long-running work, so it
                // is stored even if the split later fails.
                saveTaskInfo(taskInfo);
                handleTaskMsg(taskInfo);
                // D is set only when handleTaskMsg returns normally; the save in finally commits
                // it.
                taskInfo.set("status", "D");
            } else {
                BalLogUtil.info("BalPerRecordSplitManager getlock faild : " + lockKey);
            }
        } catch (Throwable e1) {
            BalLogUtil.error("BalPerRecordSplitManager.onMessage error", e1);
            if (taskInfo != null) {
                // Failure marks status C and keeps a message produced by parseMsg with 1600 as its
                // limit argument.
                taskInfo.set("status", "C");
                taskInfo.set("errormsg_tag", BalLogUtil.parseMsg(e1, 1600));
            }
        } finally {
            saveTaskInfo(taskInfo);
            if (taskInfo != null) {
                PERIOD_CACHE.remove(RequestContext.getOrCreate().getAccountId() + taskInfo.getString("bal.id"));
            }
        }
    }

    /**
     * TX.requiresNew commits the task row apart from any surrounding transaction. A null task (not
     * loaded, or lock not acquired) is skipped.
     */
    private static void saveTaskInfo(final DynamicObject taskInfo) {
        if (taskInfo != null) {
            try (TXHandle tx = TX.requiresNew()) {
                SaveServiceHelper.save(new DynamicObject[] { taskInfo });
            }
        }
    }

    /**
     * 按余额表分表任务处理
     */
    private static void handleTaskMsg(final DynamicObject taskInfo) {
        String balName = taskInfo.getString("bal.id");
        MainEntityType type = MetadataServiceHelper.getDataEntityType(balName);
        String[] tbs = BalTaskUtil.getXdbs(type.getAlias(), DBRoute.of(type.getDBRouteKey()));
        // Sorting gives a stable table order, so the stored lastsuccesstb points to the same place
        // when the task resumes.
        Arrays.sort(tbs);
        String lastTB = taskInfo.getString("lastsuccesstb");
        // Resume point: processing restarts at the last successful table, or index 0 if none is
        // stored or it is not found. Only that table's sequence is bounded below by lastsuccessid;
        // later tables start from their beginning.
        int i = getLastTBIdx(tbs, lastTB);
        long lastId = taskInfo.getLong("lastsuccessid");
        List<SparseSeqParam> params = new ArrayList<>(tbs.length);
        for (int j = i; j < tbs.length; j++) {
            SparseSeqParam param = new SparseSeqParam(balName, tbs[j]);
            if (j == i) {
                param.setMinLimit(lastId);
            }
            params.add(param);
        }

        int targetPeriod = taskInfo.getInt("period");
        PerRecordSplit handle = new PerRecordSplit(BalanceTB.getBalanceTB(balName), targetPeriod);
        long tempLastId = 0;
        SparseSeqParam tempParam = null;
        try {
            for (SparseSeqParam param : params) {
                tempParam = param;
                tempLastId = 0;
                tempLastId = handleTaskMsg(param, handle);
            }
        } finally {
            // Runs even when a table throws, so the last attempted table and id reach taskInfo and
            // the outer finally saves them. A table that throws has no id of its own (tempLastId
            // is reset for each table), so a retry starts it from its beginning.
            if (tempParam != null) {
                // 若分表最后的tb没有执行完则取lastId较大值, 已经执行完时取最新的lastId, 注意lastId为根据参数每次取N条id最大的一个
                lastId = tempParam.getActualTb().equals(lastTB) ? Math.max(tempLastId, lastId) : tempLastId;
                taskInfo.set("lastsuccesstb", tempParam.getActualTb());
                taskInfo.set("lastsuccessid", lastId);
            }
        }

    }

    /**
     * Walks the sparse sequence of id ranges for one table. Each next() yields a [from, to) pair
     * that is passed to doSplitTask, and the value from the last range is returned (0 when the
     * sequence is empty).
     */
    private static long handleTaskMsg(final SparseSeqParam param, final PerRecordSplit handle) {
        long lastId = 0;
        try (SparseSeq seq = SparseSeq.getSparseSeq(param)) {
            while (seq.hasNext()) {
                long[] ids = seq.next();
                lastId = handle.doSplitTask(ids[0], ids[1]);
            }
        }
        return lastId;
    }

    /**
     * 获取上次成功最后一张表的索引
     */
    private static int getLastTBIdx(final String[] tbs, final String lasttb) {
        for (int i = 0; i < tbs.length; i++) {
            if (tbs[i].equals(lasttb)) {
                return i;
            }
        }
        // 表未找到返回0
        return 0;
    }

    /**
     * Cache keyed by account id joined with the table name, so the same table name in different
     * accounts gets separate entries. A stored period is reused without reading the task entity
     * again until consumerTask ends a task of that table.
     */
    private static final Map<String, Integer> PERIOD_CACHE = new ConcurrentHashMap<>();

    /**
     * Returns 0 for tables where isPerBal is false, without touching the cache or the database.
     */
    public static int getSplitPeriod(final BalanceTB bal) {
        int result = 0;
        if (bal.isPerBal()) {
            String balName = bal.getName();
            String key = RequestContext.getOrCreate().getAccountId() + balName;
            Integer period = PERIOD_CACHE.get(key);
            if (period == null) {
                period = getSplitPeriodFromDB(balName);
                PERIOD_CACHE.put(key, period);
            }
            result = period;
        }
        return result;
    }

    /**
     * Queries task rows for the table sorted by period descending with a limit of one, so the
     * result is the highest period. For example, tasks for 202301 and 202306 give 202306, and no
     * tasks give 0.
     */
    private static int getSplitPeriodFromDB(final String balName) {
        QFilter fs = new QFilter("bal", "=", balName);
        int result = 0;
        try (DataSet datas = QueryServiceHelper.queryDataSet("getSplitPeriod", taskEntity, "period", fs.toArray(),
                "period desc", 1)) {
            int i = 0;
            for (Row data : datas) {
                if (i == 0) {
                    result = data.getInteger("period");
                }
                i++;
            }
        }
        return result;
    }
}
