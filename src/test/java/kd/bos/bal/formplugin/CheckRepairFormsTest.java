/*
 * Tests the bal_check_repair form and its sub-task and repair-record screens against two bills
 * audited once before all tests. Each test changes its own bill's entry quantity directly in
 * storage, so the balance no longer matches. It then publishes a task, waits for the message queue
 * to drain so the asynchronous work finishes, and checks the task tables by SQL or by opening the
 * resulting lists and forms. Each view's recorded lines are narrowed to tips and failures for
 * assertion.
 */
package kd.bos.bal.formplugin;

import static java.util.Arrays.asList;
import static kd.bos.bal.BalTestApp.bill;
import static kd.bos.bal.BalTestApp.op;
import static kd.bos.bal.BalTestApp.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bal.BalTestApp;
import kd.bos.bal.Forms;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.list.ListView;
import kd.bos.mq.MQFactory;

/** The check and repair screens (jobs D1 and D10) on the sample application. */
class CheckRepairFormsTest {

	/**
	 * Bill ids shared with the tests. Each test edits only its own bill, so the two tests do not
	 * disturb each other.
	 */
	private static long fd1;
	private static long fd10;

	/** The bills of the tests, audited in one operation (each balance update waits for its notification). */
	@BeforeAll
	static void loadApp() throws Exception {
		BalTestApp.load();
		fd1 = bill("FD1-1", "2026-03-05", "FD1-M1", "W1", 5);
		fd10 = bill("FD10-1", "2026-03-05", "FD10-M1", "W1", 5);
		op("audit", fd1, fd10);
	}

	@Test
	void taskFormChecksItsInputsKeepsTheBillFilterAndPublishesOnce() throws Exception {
		long b1 = fd1;
		// fqty goes from 5 to 6 on a bill whose balance was updated with 5, so a check finds this
		// bill as different.
		DB.execute(DBRoute.meta, "UPDATE t_baltest_bill_e SET fqty=6 WHERE fid=?", new Object[] {b1});
		FormView form = Forms.open("bal_check_repair", null);
		IDataModel model = form.getModel();
		// Clicking bal before any task type is chosen gives the first expected tip.
		form.click("bal");
		model.setValue("tasktype", "G");
		model.setValue("bal", "baltest_inv");
		// Task type G with range C is refused with the second expected tip. Clicking showtask
		// before anything is published gives the third.
		model.setValue("oprange", "C");
		form.click("publishtask");
		form.click("showtask");
		model.setValue("tasktype", "B");
		// Changing tasktype clears bal, so bal is set again below.
		assertEquals(null, model.getValue("bal"));
		model.setValue("bal", "baltest_inv");
		model.setValue("oprange", "C");
		model.setValue("bill", "baltest_bill");
		model.setValue("taskno", "FD1");
		FilterGrid grid = form.getControl("billfsitem");
		// The bill filter is limited to bill number FD1-1. The stored JSON has its keys reordered
		// alphabetically, with compareType before fieldName.
		grid.SetValue(JSON.parseObject("{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"=\",\"value\":[\"FD1-1\"]}]}", FilterCondition.class));
		form.click("publishtask");
		// Waits up to 60000 ms for queued work, so the sub-task exists before the second publish.
		// That second publish must fail as a duplicate.
		MQFactory.awaitIdle(60000);
		form.click("publishtask");
		assertEquals(asList("[bal_check_repair] tip: 请先选择任务类型。",
				"[bal_check_repair] tip: 当前余额表已发生业务，不支持发起直接修复类任务，请通过检查类任务操作。",
				"[bal_check_repair] tip: 还未发布子任务。",
				"[bal_check_repair] operation publishtask failed: 已存在任务，不能重复发布，点击查看子任务。"), messages(form));

		Object task = model.getDataEntity().getPkValue();
		assertEquals(asList("{\"filterRow\":[{\"compareType\":\"=\",\"fieldName\":\"billno\",\"value\":[\"FD1-1\"]}]}|B"),
				rows("SELECT fbillfsinfo_tag, fopresult FROM t_bal_check_repair WHERE fid=?", task));
		// Exactly one sub-task exists, in status C, and its result data lists only the changed
		// bill's id.
		assertEquals(asList("C|{\"ids\":[" + b1 + "]}"), rows("SELECT fstatus, fresultdata_tag FROM t_bal_check_repair_task WHERE fparenttask=?", task));
		form.click("showtask");
		// The first recorded line of the newly opened view tells how it was opened: a list in a
		// new tab, filtered by the parent task.
		assertEquals("[bal_check_repair_task list] opens in MainNewTabPage, filter parenttask = " + task, FormView.current().getShown().get(0));
		FormView.current().close();
		form.close();
	}

	@Test
	void subTaskAndRepairRecordFormsShowBillNumbersAndDetailRows() throws Exception {
		long b1 = fd10;
		// fqty goes from 5 to 2 on the FD10 bill, so the check should report 2 against the
		// balance.
		DB.execute(DBRoute.meta, "UPDATE t_baltest_bill_e SET fqty=2 WHERE fid=?", new Object[] {b1});
		FormView form = Forms.open("bal_check_repair", null);
		form.getModel().setValue("tasktype", "B");
		form.getModel().setValue("bal", "baltest_inv");
		form.getModel().setValue("oprange", "B");
		// Range B takes the bill ids from idset_tag, here the single bill id as text.
		form.getModel().setValue("idset_tag", String.valueOf(b1));
		form.click("publishtask");
		MQFactory.awaitIdle(60000);
		form.click("showtask");
		ListView tasks = (ListView) FormView.current();
		// showrepair with no row selected gives the select-a-record tip.
		tasks.click("showrepair");
		assertEquals("[bal_check_repair_task list] tip: 请选择一条记录。", tasks.getShown().get(tasks.getShown().size() - 1));
		tasks.select(null, 0);
		// checkdetail runs on the selected sub-task, and its result arrives through the queue, so
		// the test waits before opening the row.
		tasks.invokeOperation("checkdetail");
		MQFactory.awaitIdle(60000);
		tasks.edit(0);
		FormView subTask = FormView.current();
		assertEquals("FD10-1", subTask.getModel().getValue("resultno"));
		// Detail row 0 records type 5, and its message's qty array starts with the bill's new
		// value 2.
		assertEquals("5", subTask.getModel().getValue("deftype", 0));
		assertTrue(String.valueOf(subTask.getModel().getValue("defmsg", 0)).startsWith("{\"qty\":[2"));
		subTask.close();

		// repair runs on the same selected sub-task. Once the queue drains, the first repair
		// record names the bill's number and id.
		tasks.invokeOperation("repair");
		MQFactory.awaitIdle(60000);
		tasks.click("showrepair");
		((ListView) FormView.current()).edit(0);
		assertEquals(asList("FD10-1", String.valueOf(b1)), asList(FormView.current().getModel().getValue("repairno"),
				FormView.current().getModel().getValue("repairrecord")));
		// Closes each view left open, such as the repair form and the lists, until the harness has
		// no current view.
		while (FormView.current() != null) {
			FormView.current().close();
		}
	}

	private static List<String> messages(FormView form) {
		// Keeps only tip and failure lines. removeIf changes the view's own recorded list in
		// place, so every later read sees the filtered list.
		form.getShown().removeIf(line -> !line.contains("tip:") && !line.contains("failed"));
		return form.getShown();
	}
}
