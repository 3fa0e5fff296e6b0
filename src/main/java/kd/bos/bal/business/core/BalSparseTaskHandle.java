/*
 * Builds a parent task's sub-tasks under a distributed lock, publishes one message per sub-task
 * that has a message app id, and later consumes those messages one sub-task at a time. buildTask
 * locks on the task entity plus primary key, saves the task as running, then calls the subclass's
 * addTask. If addTask throws, the sub-tasks are deleted; otherwise they are published and their
 * status rows are updated. consumerTask loads the sub-task named by a message, checks the parent's
 * result, locks the sub-task, hands it to handleTaskMsg and always saves it with runstatus "2" at
 * the end. Subclasses supply addTask and handleTaskMsg and may override checkTask, the consumer
 * lock key and the error and finally hooks.
 */
package kd.bos.bal.business.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.BalPoolUtil;
import kd.bos.bal.common.BalTaskUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.bal.common.TaskMsg;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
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

import org.apache.commons.lang3.StringUtils;

public abstract class BalSparseTaskHandle {

	/**
	 * Sub-task rows point at their parent through the parenttask property, which delTask,
	 * publishTask and updateSubTaskStatus all filter on.
	 */
	protected final String taskEntity;
	protected final String subTaskEntity;
	protected final String taskGroup;

	protected BalSparseTaskHandle(final String taskEntity, final String subTaskEntity, final String taskGroup) {
		super();
		this.taskEntity = taskEntity;
		this.subTaskEntity = subTaskEntity;
		this.taskGroup = taskGroup;
	}

	/**
	 * 生成任务
	 */
	private void doBuildTask(final DynamicObject taskInfo) {
		// A failure in addTask removes any sub-task rows already written and marks the parent "C"
		// before the error goes on; publishing only happens when addTask returns normally.
		try {
			addTask(taskInfo);
		} catch (final Throwable e) {
			delTask(taskInfo);
			throw e;
		}
		publishTask(taskInfo);
	}

	public void buildTask(final DynamicObject taskInfo) {
		try {
			// The lock key is the task entity number and primary key joined by an underscore, e.g.
			// entity T with pk 100 gives T_100, so only one caller builds a given task at a time;
			// a caller that loses the race only logs and returns.
			final String key = taskEntity + "_" + taskInfo.getPkValue();
			try (final DLock lock = DLock.create(key)) {
				if (lock.tryLock()) {
					// checkTask runs under the lock and may throw to refuse the build; that throw
					// lands in the catch below like any other failure.
					checkTask(taskInfo);
					setTaskUpdating(taskInfo);
					doBuildTask(taskInfo);
				} else {
					BalLogUtil.info("BalSparseTaskHandle.buildTask tryLock failed : key = " + key);
				}
			}
		} catch (Throwable e) {
			// 保存错误
			try (final TXHandle tx = TX.requiresNew()) {
				// Any failure, including one from checkTask or the lock, is stored on the task in
				// a new transaction with its message cut by parseMsg at 1600, and is not rethrown.
				// A result already at "B" means the sub-tasks were published, so it is kept rather
				// than overwritten with "C".
				taskInfo.set("errorinfo_tag", BalLogUtil.parseMsg(e, 1600));
				if (!"B".equals(taskInfo.getString("opresult"))) {
					taskInfo.set("opresult", "C");
				}
				SaveServiceHelper.save(new DynamicObject[] { taskInfo });
			}
		}
	}

	// 检查任务是否可以执行
	protected void checkTask(DynamicObject taskInfo) {
	}

	/**
	 * Sets result "A", clears the previous error and records the current trace id, saving at once
	 * in a separate transaction so this state is committed whatever happens to the build
	 * afterwards.
	 */
	private void setTaskUpdating(DynamicObject taskInfo) {
		taskInfo.set("opresult", "A");
		taskInfo.set("errorinfo_tag", null);
		taskInfo.set("traceid", TraceIdUtil.getCurrentTraceIdString());
		try (final TXHandle tx = TX.requiresNew()) {
			SaveServiceHelper.save(new DynamicObject[] { taskInfo });
		}
	}

	/**
	 * Runs one sub-task for a consumed message. consume4finally saves the sub-task afterwards in
	 * every case, so status and error fields set here or in handleTaskMsg are persisted together
	 * with runstatus "2"; a message whose sub-task no longer exists is only logged.
	 */
	public void consumerTask(final TaskMsg msg) {
		DynamicObject taskInfo = null;
		try {
			taskInfo = BusinessDataServiceHelper.loadSingle(msg.getTaskId(), subTaskEntity);
			if (taskInfo == null) {
				BalLogUtil.info("TaskMsg not exsist:" + msg);
				return;
			}
			taskInfo.set("tasktraceid", TraceIdUtil.getCurrentTraceIdString());
			// The parent's result is read through the loaded sub-task; "D" stops the sub-task with
			// status "E" and a message instead of running it.
			final String opResult = taskInfo.getString("parenttask.opresult");
			if ("D".equals(opResult)) {
				// 父任务已手工终止，不能执行
				taskInfo.set("status", "E");
				final String showMsg =
						ResManager.loadKDString("\u7236\u4efb\u52a1\u5df2\u624b\u5de5\u7ec8\u6b62\uff0c\u4e0d\u80fd\u518d\u6267\u884c\u64cd\u4f5c\u3002", "RecordSplitTaskHandle_0", "bos-biz-balance", new Object[0]);
				taskInfo.set("errormsg_tag", showMsg);
			} else {
				// The default key is the sub-task entity plus the task id, so two deliveries of
				// the same sub-task cannot run at once; the loser marks the sub-task "E" with the
				// lock key in its error text.
				final String lockKey = getLockKey4Consumer(msg, taskInfo);
				try (DLock lock = DLock.create(lockKey)) {
					if (lock.tryLock()) {
						// Old error and parameter values are cleared only when this consumer
						// actually gets to run the sub-task.
						taskInfo.set("errormsg_tag", null);
						taskInfo.set("param_tag", null);
						handleTaskMsg(msg, taskInfo);
					} else {
						final String errorMsg = ResManager.loadKDString("\u83b7\u53d6\u5931\u8d25\uff0c\u4efb\u52a1\u5df2\u88ab\u4ed6\u4eba\u53d1\u8d77\u5728\u6267\u884c\u4e2d\uff0c\u8bf7\u5237\u65b0\u7ed3\u679c\u6216\u51e0\u5206\u949f\u540e\u91cd\u8bd5\u3002",
								"BalSparseTaskHandle_0", "bos-biz-balance", new Object[0]);
						taskInfo.set("errormsg_tag", "DLock=" + lockKey + errorMsg);
						taskInfo.set("status", "E");
						BalLogUtil.info("BalSparseTaskHandle getlock faild : " + lockKey);
					}
				}
			}
		} catch (Throwable e) {
			// 设置错误
			consume4Error(e, msg, taskInfo);
		} finally {
			// 设置任务完成
			consume4finally(msg, taskInfo);
		}
	}

	/**
	 * Logs the failure and, when the sub-task was loaded, marks it "E" with the trimmed message so
	 * the finally hook saves it; taskInfo is null when loading itself failed.
	 */
	protected void consume4Error(final Throwable e, final TaskMsg msg, final DynamicObject taskInfo) {
		BalLogUtil.error("BalSparseTaskHandle.onMessage error", e);
		if (taskInfo != null) {
			taskInfo.set("status", "E");
			taskInfo.set("errormsg_tag", BalLogUtil.parseMsg(e, 1600));
		}
	}

	/**
	 * Saves the sub-task with runstatus "2" in a new transaction; with a null sub-task nothing is
	 * saved.
	 */
	protected void consume4finally(final TaskMsg msg, final DynamicObject taskInfo) {
		if (taskInfo != null) {
			try (final TXHandle tx = TX.requiresNew()) {
				taskInfo.set("runstatus", "2");
				SaveServiceHelper.save(new DynamicObject[] { taskInfo });
			}
		}
	}

	protected String getLockKey4Consumer(final TaskMsg msg, final DynamicObject taskInfo) {
		return subTaskEntity + "_" + msg.getTaskId();
	}

	/**
	 *  处理消息
	 */
	protected abstract void handleTaskMsg(final TaskMsg msg, final DynamicObject taskInfo);

	/**
	 * 生成任务
	 */
	protected abstract void addTask(final DynamicObject taskInfo);

	/**
	 * Deletes every sub-task row of this parent by direct SQL on the sub-task table and route,
	 * then saves the parent with result "C"; both happen in one new transaction that is rolled
	 * back if either step throws.
	 */
	private void delTask(final DynamicObject taskInfo) {
		final MainEntityType task = MetadataServiceHelper.getDataEntityType(subTaskEntity);
		final String tb = task.getAlias();
		final String parentTaskCol = task.findProperty("parenttask").getAlias();
		// Table and column names come from the entity metadata aliases, so the statement uses
		// physical names rather than property names.
		final String sql = "DELETE FROM " + tb + " WHERE " + parentTaskCol + "=" + taskInfo.getLong("id");
		taskInfo.set("opresult", "C");
		try (final TXHandle tx = TX.requiresNew("updateSubTaskStatus")) {
			try {
				DB.execute(DBRoute.of(task.getDBRouteKey()), sql);
				SaveServiceHelper.save(new DynamicObject[] { taskInfo });
			} catch (Throwable e) {
				tx.markRollback();
				throw e;
			}
		}
	}

	/**
	 * 发布任务
	 */
	private void publishTask(final DynamicObject taskInfo) {
		// Collects a message for each sub-task of this parent that has a non-blank msgappid;
		// sub-tasks without one get no message.
		List<TaskMsg> msgs = new ArrayList<>(16);
		long parentTaskId = taskInfo.getLong("id");
		final QFilter fs = new QFilter("parenttask", "=", parentTaskId);
		try (DataSet data = QueryServiceHelper.queryDataSet("publishTask", subTaskEntity, "id,msgappid", fs.toArray(), null)) {
			for (final Row row : data) {
				String msgAppId = row.getString("msgappid");
				if (StringUtils.isNotBlank(msgAppId)) {
					msgs.add(new TaskMsg(msgAppId, row.getLong("id"), null).setTaskGroup(taskGroup));
				}
			}
		}
		// Order matters: sub-tasks move from status "A" to "B" only after publishing, and
		// markTaskBusy matches status "B", so it must run after updateSubTaskStatus to reach them.
		BalTaskUtil.publishTasks(msgs);
		updateSubTaskStatus(taskInfo); 
		markTaskBusy(msgs);
	}

	/**
	 * Sets runstatus "3" on sub-tasks whose message reports a failed publish, replacing the "1"
	 * set by updateSubTaskStatus; rows not in status "B" are left alone, and nothing runs when
	 * every publish succeeded.
	 */
	private void markTaskBusy(List<TaskMsg> msgs) {
		final List<Long> ids =
				msgs.stream().filter(t -> !t.isPubSuccess()).map(TaskMsg::getTaskId).collect(Collectors.toList());
		if (!ids.isEmpty()) {
			final MainEntityType task = MetadataServiceHelper.getDataEntityType(subTaskEntity);
			final String tb = task.getAlias();
			final String statusCol = task.findProperty("status").getAlias();
			final String runStatusCol = task.findProperty("runstatus").getAlias();
			final String sql = "UPDATE " + tb + " SET " + runStatusCol + "='3' WHERE FID " + QFUtil.getIdsFilter(ids)
					+ " AND " + statusCol + "='B' ";
			try (final TXHandle tx = TX.requiresNew("markTaskBusy")) {
				try {
					DB.execute(DBRoute.of(task.getDBRouteKey()), sql);
				} catch (Throwable e) {
					tx.markRollback();
					throw e;
				}
			}
		}
	}

	/**
	 * 更新子任务状态
	 */
	private void updateSubTaskStatus(final DynamicObject taskInfo) {
		// Moves this parent's sub-tasks still in status "A" to status "B" with runstatus "1" and
		// saves the parent with result "B", in one new transaction rolled back on any failure.
		final MainEntityType task = MetadataServiceHelper.getDataEntityType(subTaskEntity);
		final String tb = task.getAlias();
		final String statusCol = task.findProperty("status").getAlias();
		final String runStatusCol = task.findProperty("runstatus").getAlias();
		final String parentTaskCol = task.findProperty("parenttask").getAlias();
		final String sql = "UPDATE " + tb + " SET " + statusCol + "='B'," + runStatusCol + "='1' WHERE " + parentTaskCol
				+ "=" + taskInfo.getLong("id") + " AND " + statusCol + "='A' ";
		taskInfo.set("opresult", "B");
		try (final TXHandle tx = TX.requiresNew("updateSubTaskStatus")) {
			try {
				DB.execute(DBRoute.of(task.getDBRouteKey()), sql);
				SaveServiceHelper.save(new DynamicObject[] { taskInfo });
			} catch (Throwable e) {
				tx.markRollback();
				throw e;
			}
		}
	}

	/**
	 * Submits the callables through BalPoolUtil.submitByOtherExecutor and waits for each in
	 * submission order, up to 30 minutes per future. Each failure or timeout is logged; once all
	 * futures have been waited on, the last one seen is rethrown wrapped in a RuntimeException. A
	 * null or empty list does nothing.
	 */
	protected void buildTask(final List<Callable<String>> tasks) {
		if (tasks != null && !tasks.isEmpty()) {
			final List<Future<String>> results = new ArrayList<>(tasks.size());
			for (final Callable<String> task : tasks) {
				results.add(BalPoolUtil.submitByOtherExecutor(task));
			}
			Throwable t = null;
			for (final Future<String> result : results) {
				try {
					result.get(30, TimeUnit.MINUTES);
				} catch (final Throwable e) {
					BalLogUtil.error("BalSparseTaskHandle.buildTask error", e);
					t = e;
				}
			}
			if (t != null) {
				throw new RuntimeException("BalSparseTaskHandle.buildTask error", t);
			}
		}
	}

}
