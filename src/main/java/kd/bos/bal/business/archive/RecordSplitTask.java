/*
 * Creates child task rows for one sparse sequence: each id range the sequence yields becomes a
 * bal_record_split_task row linked to the parent task. Rows are saved in batches of batchSize,
 * each in its own new transaction, so a later failure leaves earlier batches stored. Task numbers
 * are the parent's taskno plus a six-digit counter. That counter lives in a ThreadLocal, so every
 * instance constructed on one thread shares it and numbers continue without resetting. Any error
 * is logged and rethrown with the trace id, and the sequence is always closed.
 */
package kd.bos.bal.business.archive;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.bal.business.sparse.SparseSeq;
import kd.bos.bal.business.sparse.SparseSeqParam;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.util.TraceIdUtil;

/**
 * 任务创建类：按稀疏序列为单个余额表的一部分数据生成子任务
 */
class RecordSplitTask implements Callable<String> {

    /**
     * The ThreadLocal is never cleared, so a thread that builds tasks for several parents keeps
     * counting from where it stopped.
     */
    private static final ThreadLocal<AtomicInteger> TASK_COUNT =
        new ThreadLocal<AtomicInteger>();
    private final AtomicInteger taskCount;

    private final DynamicObject parentTask;

    private final SparseSeqParam sparseSeqParam;

    /**
     * With taskno "T1" and a counter of 7 this gives "T1_000007"; getAndIncrement keeps numbers
     * distinct even when callables sharing the counter run on different threads.
     */
    private String buildTaskNo(NumberFormat mat) {
        return this.parentTask.getString("taskno") + "_"
            + mat.format(taskCount.getAndIncrement());
    }

    private int batchSize = 1000;

    public RecordSplitTask(DynamicObject parentTask, SparseSeqParam sparseSeqParam) {
        // This runs on the thread that creates the callables, so all callables built there for one
        // parent draw from the same counter.
        AtomicInteger taskCount = TASK_COUNT.get();
        if (taskCount == null) {
            taskCount = new AtomicInteger(1);
            TASK_COUNT.set(taskCount);
        }
        this.taskCount = taskCount;
        this.parentTask = parentTask;
        this.sparseSeqParam = sparseSeqParam;
    }

    private String buildMsgAppId() {
        String entity = this.parentTask.getString("bal.id");
        return MetadataServiceHelper.getDataEntityType(entity).getAppId();
    }

    @Override
    public String call() throws Exception {
        SparseSeq sparseSeq = null;
        String traceId = "";
        try {
            traceId = TraceIdUtil.getCurrentTraceIdString();
            // DecimalFormat is not thread-safe, so each call makes its own.
            NumberFormat mat = new DecimalFormat("000000");
            long userId = RequestContext.getOrCreate().getCurrUserId();
            // A single timestamp is used as the creation date of every task this call produces.
            Date now = new Date();

            sparseSeq = SparseSeq.getSparseSeq(sparseSeqParam);

            List<DynamicObject> tasks = new ArrayList<>(1000);
            long sparseSeqId = sparseSeq.getId();
            String msgAppId = buildMsgAppId();
            while (sparseSeq.hasNext()) {
                // Element 0 becomes fromid and element 1 becomes toid; RecordRevert queries it as
                // a half-open range.
                long[] idRange = sparseSeq.next();
                DynamicObject task =
                    BusinessDataServiceHelper.newDynamicObject("bal_record_split_task");
                task.set("taskno", buildTaskNo(mat));
                task.set("msgappid", msgAppId);
                task.set("managertraceid", traceId);
                task.set("parenttask", this.parentTask.getPkValue());
                task.set("sparseseq", sparseSeqId);
                
                task.set("fromid", idRange[0]);
                task.set("toid", idRange[1]);
                // New tasks start at "A", and the handler sets "F" after a successful run.
                task.set("status", "A");
                task.set("creater", userId);
                task.set("createdate", now);

                tasks.add(task);
                // Saving every batchSize rows bounds the list's size.
                if (tasks.size() >= this.batchSize) {
                    saveTasks(tasks);
                    tasks.clear();
                }
            }
            if (!tasks.isEmpty()) {
                saveTasks(tasks);
            }
        } catch (Throwable e) {
            BalLogUtil.error("RecordSplitTask.error:", e);
            // Errors as well as exceptions are wrapped, with the trace id, so the caller sees a
            // RuntimeException.
            throw new RuntimeException("RecordSplitTask.error: TraceId = " + traceId, e);
        } finally {
            if (sparseSeq != null) {
                sparseSeq.close();
            }
        }
        // The result carries no data; callers learn of success only by the absence of an
        // exception.
        return null;
    }

    private void saveTasks(List<DynamicObject> tasks) {
        // requiresNew commits each batch apart from any surrounding transaction.
        try (TXHandle tx = TX.requiresNew("saveTasks")) {
            SaveServiceHelper.save(tasks.toArray(new DynamicObject[0]));
        }
    }

}
