/*
 * Checks that old check-repair tasks are deleted in the background by age, with the given limit
 * held within 15 to 180 days.
 */
package kd.bos.bal.common;

import static kd.bos.bal.BalTestApp.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class BalTaskUtilTest {

	private static final String TASKS = "SELECT ftaskno FROM t_bal_check_repair_task WHERE ftaskno LIKE 'K2-%' ORDER BY fid";

	/** Tasks older than the limit are deleted in the background, newer ones kept; the limit is held within 15 to 180 days. */
	@Test
	void historyTasksOlderThanTheLimitAreDeleted() throws Exception {
		// Rows are aged 200, 100, 16 and 10 days and have fixed ids, so the finally block can
		// remove them.
		DB.execute(DBRoute.meta, "INSERT INTO t_bal_check_repair_task (fid, ftaskno, fcreatedate) VALUES"
				+ " (9701, 'K2-200', DATEADD(DAY, -200, LOCALTIMESTAMP)), (9702, 'K2-100', DATEADD(DAY, -100, LOCALTIMESTAMP)),"
				+ " (9703, 'K2-16', DATEADD(DAY, -16, LOCALTIMESTAMP)), (9704, 'K2-10', DATEADD(DAY, -10, LOCALTIMESTAMP))");
		try {
			BalTaskUtil.clearHistoryTask("bal_check_repair_task", 365);
			// 365 is held down to 180, so only the 200-day task goes.
			assertEquals(Arrays.asList("K2-100", "K2-16", "K2-10"), awaitTasks(3));
			BalTaskUtil.clearHistoryTask("bal_check_repair_task", 7);
			// 7 is raised to 15, so the tasks aged 100 and 16 days go and the 10-day one stays.
			assertEquals(Collections.singletonList("K2-10"), awaitTasks(1));
		} finally {
			DB.execute(DBRoute.meta, "DELETE FROM t_bal_check_repair_task WHERE fid BETWEEN 9701 AND 9704");
		}
	}

	private static List<String> awaitTasks(int count) throws InterruptedException {
		// Polls for up to 100 × 50 ms, five seconds in all, because the deletion runs in the
		// background.
		for (int i = 0; i < 100 && rows(TASKS).size() > count; i++) {
			Thread.sleep(50);
		}
		return rows(TASKS);
	}
}
