/*
 * Runs one sub-task of each task group through publishing and the consumer, once with
 * bal.service.type "mq" and once with "direct". save builds and saves an entity from field/value
 * pairs and records it in saved, which the finally block deletes. subTask hangs a sub-task under a
 * parent and a sparse sequence, and msg wraps a task id for publishTasks. After awaitIdle the test
 * reads back each task's status columns.
 */
package kd.bos.bal.business.consumer;

import static java.util.Arrays.asList;
import static kd.bos.bal.BalTestApp.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.bal.BalTestApp;
import kd.bos.bal.common.BalTaskUtil;
import kd.bos.bal.common.TaskMsg;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** B7: a published sub-task of a check/repair, record split, carry-forward or per-record split. */
class BalCheckTaskConsumerTest {

	/**
	 * Entity name and primary key of each saved object. JUnit creates a new instance per
	 * invocation by default, so each parameter run starts with an empty list.
	 */
	private final List<Object[]> saved = new ArrayList<>();

	@BeforeAll
	static void loadApp() throws Exception {
		BalTestApp.load();
	}

	@ParameterizedTest
	@ValueSource(strings = {"mq", "direct"})
	void aPublishedSubTaskIsRunByTheManagerOfItsGroup(String serviceType) throws Exception {
		System.setProperty("bal.service.type", serviceType);
		try {
			Object seq = save("bal_sparse_seq", "dbkey", "baltest", "entity", "baltest_inv", "entitytb", "t_baltest_inv", "actualtb", "t_baltest_inv", "sparsecol", "fid");
			// each sub-task covers an id range without rows
			Object check = subTask("bal_check_repair_task", seq, save("bal_check_repair", "tasktype", "C", "oprange", "B", "bal", "baltest_inv", "opresult", "B"));
			// Same as check but with opresult D; its sub-task is expected to end in E with the
			// stopped-parent message.
			Object stopped = subTask("bal_check_repair_task", seq, save("bal_check_repair", "tasktype", "C", "oprange", "B", "bal", "baltest_inv", "opresult", "D"));
			// Split version 1 is saved before the split task that names version 1.
			save("bal_record_split_ver", "bal", "baltest_inv", "ver", 1, "col_tag", "lastprice,material,qty,warehouse");
			Object split = subTask("bal_record_split_task", seq, save("bal_record_split", "tasktype", "1", "bal", "baltest_inv", "ver", 1, "opresult", "B"));
			save("bal_spdata_split_point", "bal", "baltest_inv", "spdatatype", "1", "idpoint", 1L);
			Object carry = subTask("bal_spdata_split_task", seq, save("bal_spdata_split", "bal", "baltest_inv", "spdatatype", "1", "idpoint", 1L, "opresult", "B"));
			// Saved directly rather than as a sub-task, with lastsuccessid Long.MAX_VALUE; it is
			// expected to end in status D.
			Object perRecord = save("bal_per_record_split", "bal", "baltest_invper", "period", 202601, "status", "A", "msgappid", "baltest",
					"lastsuccesstb", "t_baltest_invper", "lastsuccessid", Long.MAX_VALUE);

			List<TaskMsg> msgs = asList(msg(check, TaskMsg.GROUP_REPAIR), msg(stopped, TaskMsg.GROUP_REPAIR), msg(split, TaskMsg.GROUP_RECORD_SPLIT),
					msg(carry, TaskMsg.GROUP_SPDATA_SPLIT), msg(perRecord, TaskMsg.GROUP_PER_RECORD_SPLIT));
			BalTaskUtil.publishTasks(msgs);
			// publishTasks marks each message as published; all five must be marked before the
			// wait.
			assertTrue(msgs.stream().allMatch(TaskMsg::isPubSuccess));
			MQFactory.awaitIdle(60000);

			// ORDER BY fstatus puts check (D) before stopped (E).
			assertEquals(asList("D|2|", "E|2|父任务已手工终止，不能再执行操作。"),
					rows("SELECT fstatus, frunstatus, ferrormsg_tag FROM t_bal_check_repair_task WHERE fid IN (?,?) ORDER BY fstatus", check, stopped));
			assertEquals(asList("F|2"), rows("SELECT fstatus, frunstatus FROM t_bal_record_split_task WHERE fid = ?", split));
			assertEquals(asList("F|2"), rows("SELECT fstatus, frunstatus FROM t_bal_spdata_split_task WHERE fid = ?", carry));
			assertEquals(asList("D"), rows("SELECT fstatus FROM t_bal_per_record_split WHERE fid = ?", perRecord));
		} finally {
			System.clearProperty("bal.service.type");
			for (Object[] row : saved) {
				DeleteServiceHelper.delete((String) row[0], new QFilter("id", "=", row[1]).toArray());
			}
		}
	}

	private Object subTask(String entity, Object seq, Object parent) {
		// Every sub-task covers ids 1 to 2 and starts with status B and run status "1".
		return save(entity, "parenttask", parent, "sparseseq", seq, "fromid", 1L, "toid", 2L, "status", "B", "runstatus", "1", "msgappid", "baltest");
	}

	/**
	 * values alternate field name and value, e.g. ("bal", "x", "ver", 1) sets bal = x and ver = 1;
	 * an odd count fails at values[i + 1].
	 */
	private Object save(String entity, Object... values) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < values.length; i += 2) {
			obj.set((String) values[i], values[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] {obj});
		saved.add(new Object[] {entity, obj.getPkValue()});
		return obj.getPkValue();
	}

	private static TaskMsg msg(Object taskId, String group) {
		// taskId must be a Long primary key, or the cast throws.
		return new TaskMsg("baltest", (Long) taskId, null).setTaskGroup(group);
	}
}
