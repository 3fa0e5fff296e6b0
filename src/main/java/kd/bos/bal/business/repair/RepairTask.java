package kd.bos.bal.business.repair;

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
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.util.TraceIdUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Splits a sparse sequence into id ranges and saves one bal_check_repair_task record per range,
 * each linked to the parent task. Records are saved 1000 at a time, each batch in its own new
 * transaction. Task numbers are the parent's taskno, an underscore and a six-digit counter that
 * comes from a ThreadLocal. call returns null on success. On any Throwable it returns the trace
 * id, and it always closes the sequence.
 */
class RepairTask implements Callable<String> {

	/**
	 * The counter is created by the first RepairTask built on a thread and shared by later ones
	 * built there, so their task numbers continue instead of restarting at 1.
	 */
	private static final ThreadLocal<AtomicInteger> TASK_COUNT = new ThreadLocal<>();

	private final AtomicInteger taskCount;
	private final String ruleId;
	private final String billName;
	private final DynamicObject parentTask;
	private final SparseSeqParam sparseSeqParam;

	private String buildTaskNo(NumberFormat mat) {
		// With parent taskno "T01" and a counter at 3, this gives "T01_000003" and moves the
		// counter to 4.
		return parentTask.getString("taskno") + "_" + mat.format(taskCount.getAndIncrement());
	}

	private int batch = 1000;

	RepairTask(DynamicObject parentTask, SparseSeqParam sparseSeqParam, String ruleId, String billName) {
		// The counter is taken from the constructing thread, so call() keeps using it even if it
		// runs on a pool thread.
		AtomicInteger taskCount = TASK_COUNT.get();
		if (taskCount == null) {
			taskCount = new AtomicInteger(1);
			TASK_COUNT.set(taskCount);
		}
		this.taskCount = taskCount;
		this.parentTask = parentTask;
		this.sparseSeqParam = sparseSeqParam;
		this.ruleId = ruleId;
		this.billName = billName;
	}

	private String buildMsgAppId() {
		// The app id comes from the rule's bill entity when a rule id is given, otherwise from the
		// parent task's balance table.
		String entity = StringUtils.isNotBlank(ruleId) ? UpdateRuleCache.getUpdateRuleFromCache(ruleId).getEntityNumber()
				: parentTask.getString("bal.id");
		return MetadataServiceHelper.getDataEntityType(entity).getAppId();
	}

	@Override
	public String call() throws Exception {
		SparseSeq sparseSeq = null;
		String traceId = "";
		try {
			NumberFormat mat = new DecimalFormat("000000");
			traceId = TraceIdUtil.getCurrentTraceIdString();
			long userId = RequestContext.getOrCreate().getCurrUserId();
			Date now = new Date();
			sparseSeq = SparseSeq.getSparseSeq(sparseSeqParam);
			List<DynamicObject> tasks = new ArrayList<>(batch);
			long sparseSeqId = sparseSeq.getId();
			String msgAppId = buildMsgAppId();
			while (sparseSeq.hasNext()) {
				long[] idRange = sparseSeq.next();
				DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bal_check_repair_task");
				task.set("taskno", buildTaskNo(mat));
				task.set("msgappid", msgAppId);
				task.set("managertraceid", traceId);
				task.set("parenttask", parentTask.getPkValue());
				task.set("sparseseq", sparseSeqId);
				task.set("fromid", idRange[0]);
				task.set("toid", idRange[1]);
				task.set("rule", ruleId);
				task.set("bill", billName);
				task.set("status", "A");
				task.set("creater", userId);
				task.set("createdate", now);
				tasks.add(task);

				// Flushing every 1000 records keeps at most one batch in memory.
				if (tasks.size() >= batch) {
					saveTasks(tasks);
					tasks.clear();
				}
			}

			if (!tasks.isEmpty()) {
				saveTasks(tasks);
			}
		} catch (Throwable e) {
			BalLogUtil.error("CheckTask.error:", e);
			return traceId;
		} finally {
			if (sparseSeq != null) {
				sparseSeq.close();
			}
		}

		return null;
	}

	private void saveTasks(List<DynamicObject> tasks) {
		// requiresNew commits each batch apart from any surrounding transaction.
		try (TXHandle tx = TX.requiresNew("saveTasks")) {
			SaveServiceHelper.save(tasks.toArray(new DynamicObject[0]));
		}

	}

}
