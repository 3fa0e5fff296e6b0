/*
 * Turns one sparse ID sequence into child split-task records for a parent archive task. call()
 * walks the sequence and creates one "bal_spdata_split_task" row for each ID range. Each row
 * carries status "A", the parent's key, the range bounds and a numbered task number. Rows are
 * saved in batches of batchSize, each batch in its own new transaction. It returns null on success
 * or the trace ID after logging a failure, and closes the sequence once it has been opened.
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

public class SpDataSplitTask implements Callable<String> {

    /**
     * Counter shared by every task built on the same thread, so tasks created together for one
     * parent get consecutive numbers; it starts at 1 and this class never resets it.
     */
    private static final ThreadLocal<AtomicInteger> TASK_COUNT = new ThreadLocal<>();
    private final AtomicInteger taskCount;

    /**
     * The suffix is the counter value padded to six digits, e.g. parent taskno "T1" with counter 7
     * gives "T1_000007"; getAndIncrement gives each call a new number.
     */
    private String buildTaskNo(NumberFormat mat) {
        return parentTask.getString("taskno") + "_" + mat.format(taskCount.getAndIncrement());
    }

    private int batchSize = 1000;
    private final DynamicObject parentTask;
    // 稀疏ID组器
    private final SparseSeqParam sparseSeqParam;

    public SpDataSplitTask(DynamicObject parentTask, SparseSeqParam sparseSeqParam) {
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
        // The app ID comes from the metadata of the balance entity the parent task points to, and
        // every child row gets it as msgappid.
        String entity = parentTask.getString("bal.id");
        return MetadataServiceHelper.getDataEntityType(entity).getAppId();
    }

    @Override
    public String call() throws Exception {
        SparseSeq sparseSeq =null;
        String traceId = "";
        try {
            traceId = TraceIdUtil.getCurrentTraceIdString();
            NumberFormat mat = new DecimalFormat("000000");
            long userId = RequestContext.getOrCreate().getCurrUserId();
            Date now = new Date();
            sparseSeq = SparseSeq.getSparseSeq(sparseSeqParam);
            List<DynamicObject> tasks = new ArrayList<>(batchSize);
            long sparseSeqId = sparseSeq.getId();
            String msgAppId = buildMsgAppId();
            while (sparseSeq.hasNext()) {
                long[] idRange = sparseSeq.next();
                DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bal_spdata_split_task");
                task.set("taskno", buildTaskNo(mat));
                task.set("msgappid", msgAppId);
                task.set("managertraceid", traceId);
                task.set("parenttask", parentTask.getPkValue());
                task.set("sparseseq", sparseSeqId);
                task.set("fromid", idRange[0]);
                task.set("toid", idRange[1]);
                task.set("status", "A");
                task.set("creater", userId);
                task.set("createdate", now);
                tasks.add(task);
                // Saves every 1000 rows so the list stays bounded; each batch runs in
                // TX.requiresNew, so batches already saved stay committed even if a later batch
                // fails.
                if (tasks.size() >= batchSize) {
                    saveTasks(tasks);
                    tasks.clear();
                }
            }
            if (!(tasks.isEmpty())) {
                saveTasks(tasks);
            }
        } catch (Throwable e) {
            BalLogUtil.error("SpDataSplitTask.error:", e);
            return traceId;
        } finally {
            if (sparseSeq != null) {
                sparseSeq.close();
            }
        }
        return null;
    }

    private void saveTasks(List<DynamicObject> tasks) {
        try (TXHandle tx = TX.requiresNew("saveTasks")) {
            SaveServiceHelper.save(tasks.toArray(new DynamicObject[0]));
        }
    }
}
