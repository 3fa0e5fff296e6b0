package kd.bos.bal.task;

import kd.bos.bal.common.BalTaskUtil;

/**
 * Housekeeping of the check and repair tasks: before a task is published, tasks and sub-tasks
 * past the module's retention are removed.
 */
public class BalAutoRepair {

	public static void clearInvalidTasks() {
		BalTaskUtil.clearHistoryTask("bal_check_repair_task");
		BalTaskUtil.clearHistoryTask("bal_check_repair");
	}
}
