/*
 * Runs the balance check-and-repair jobs end to end on the sample application. Each test corrupts
 * rows of its own materials directly in the database, publishes a task, and reads the sub-task
 * rows and the repair record rows. Work can be asynchronous, so every operation waits until the
 * message queue is idle before anything is asserted. Sub-tasks that find differences are expected
 * to end as "C", with the found ids in fresultdata_tag and a count of 1. Sub-tasks with nothing
 * left end as "D||0". Tasks carry idfrom, so they only look at ids generated after the class
 * started.
 */
package kd.bos.bal.business.repair;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static kd.bos.bal.BalTestApp.bill;
import static kd.bos.bal.BalTestApp.op;
import static kd.bos.bal.BalTestApp.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bal.BalTestApp;
import kd.bos.bal.common.TaskMsg;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.metadata.balance.BalanceRuleCacheUtils;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Check and repair tasks (jobs D1 to D11) on the sample application, over the ids made after the class starts; each
 * test damages and mends the balances of its own materials.
 */
class CheckRepairTaskTest {

	/**
	 * The first global id taken before any bill is made; each task's idfrom, so older data is left
	 * out of its scope.
	 */
	private static long from;
	/**
	 * The D3 and D5 bills are kept by id because their tests alter exactly these bills.
	 */
	private static long d3;
	private static long d5;

	/** The bills of the tests, audited in one operation (each balance update waits for its notification). */
	@BeforeAll
	static void loadApp() throws Exception {
		// The app is loaded before the id is taken, so that every bill below gets a larger id than
		// from.
		BalTestApp.load();
		from = DB.genGlobalLongId();
		d3 = bill("D3-1", "2026-03-05", "D3-M1", "W1", 5);
		d5 = bill("D5-1", "2026-03-05", "D5-M1", "W1", 5);
		// All bills are audited in one operation. D4-M1 gets bills on 2026-03-05 and 2026-04-05,
		// which gives its period table two months. D5-M1 gets quantities 5 and 1, so its balance
		// starts at 6.
		op("audit", bill("D2-1", "2026-03-05", "D2-M1", "W1", 5, "D2-M2", "W1", 2), d3,
				bill("D4-1", "2026-03-05", "D4-M1", "W1", 5), bill("D4-2", "2026-04-05", "D4-M1", "W1", 3, "D4-M2", "W1", 1),
				d5, bill("D5-2", "2026-03-05", "D5-M1", "W1", 1), bill("D1-1", "2026-03-05", "D1-M1", "W1", 5),
				bill("D8-1", "2026-03-05", "D8-M1", "W1", 5), bill("D9-1", "2026-03-05", "D9-M1", "W1", 5),
				bill("D11-1", "2026-03-05", "D11-M1", "W1", 5), bill("D12-1", "2026-03-05", "D12-M1", "W1", 5));
	}

	@Test
	void keycolCheckFindsTheWrongKeyRecordsItAndRepairMendsIt() throws Exception {
		DB.execute(DBRoute.meta, "UPDATE t_baltest_inv SET fkeycol='wrong' WHERE fmaterial='D2-M1'");
		// The balance row id is what the check reports as its result.
		long balId = (Long) rows("SELECT fid FROM t_baltest_inv WHERE fmaterial='D2-M1'").stream().map(Long::valueOf).findFirst().get();

		long task = publish("A", "B", "baltest_inv");
		assertEquals("B", rows("SELECT fopresult FROM t_bal_check_repair WHERE fid=?", task).get(0));
		// The key check reports this balance by its numeric fid.
		assertEquals(asList("C|{\"ids\":[" + balId + "]}|1"), subTasks(task));
		assertTrue(operate("repair", "bal_check_repair_task", subTaskIds(task)).isSuccess());
		assertEquals(asList("D||0"), subTasks(task));
		// The repair record has status 1, repair count 1, the balance id as its tag, and the
		// balance entity.
		assertEquals(asList("1|1|" + balId + "|baltest_inv"),
				rows("SELECT fstatus, frepaircount, frepairrecord_tag, fbal FROM t_bal_repair_record WHERE ftask=?", task));
		// The mended key must equal the key stored on the snapshot row of D2-1's quantity-5 line.
		assertEquals(rows("SELECT fkeycol FROM t_baltest_inv_sp WHERE fqty=5 AND fbillno='D2-1'"),
				rows("SELECT fkeycol FROM t_baltest_inv WHERE fid=?", balId));

		DB.execute(DBRoute.meta, "UPDATE t_baltest_inv SET fkeycol='wrong' WHERE fmaterial='D2-M1'");
		// After the same damage, a type F task ends as F with no results, and a later type A check
		// finds nothing, so F mended the key during publish.
		assertEquals(asList("F||0"), subTasks(publish("F", "B", "baltest_inv")));
		assertEquals(asList("D||0"), subTasks(publish("A", "B", "baltest_inv")));
	}

	@Test
	void billCheckFindsABillChangedBehindTheEngineDetailListsItAndRepairRebuildsIt() throws Exception {
		long b1 = d3;
		// The bill entry changes from 5 to 8 without any operation, so the balance still holds 5.
		DB.execute(DBRoute.meta, "UPDATE t_baltest_bill_e SET fqty=8 WHERE fid=?", new Object[] {b1});

		long task = publish("B", "B", "baltest_inv");
		assertEquals(asList("C|{\"ids\":[" + b1 + "]}|1"), subTasks(task));
		Object[] subTask = subTaskIds(task);
		operate("checkdetail", "bal_check_repair_task", subTask);
		String detail = rows("SELECT fchecdetail_tag FROM t_bal_check_repair_task WHERE fid=?", subTask).get(0);
		// The detail is JSON naming the bill number and showing the new quantity 8.
		assertTrue(detail.contains("\"billno\":\"D3-1\"") && detail.contains("\"deftype\":\"5\"") && detail.contains("\"qty\":[8"), detail);

		operate("repair", "bal_check_repair_task", subTask);
		// Repair rebuilds the balance from the bill as it now stands, so 5 becomes 8.
		assertEquals(asList("8"), rows("SELECT fqty FROM t_baltest_inv WHERE fmaterial='D3-M1'"));
		assertEquals(asList("1|baltest_inv_r1|baltest_bill"), rows("SELECT fstatus, frule, fbill FROM t_bal_repair_record WHERE ftask=?", task));
		// Retry runs the check again, and after the repair it finds nothing.
		operate("retry", "bal_check_repair_task", subTask);
		assertEquals(asList("D||0"), subTasks(task));

		DB.execute(DBRoute.meta, "UPDATE t_baltest_bill_e SET fqty=6 WHERE fid=?", new Object[] {b1});
		publish("G", "B", "baltest_inv");
		// Publishing a type G task alone carries the next direct edit (6) into the balance, with
		// no separate repair step.
		assertEquals(asList("6"), rows("SELECT fqty FROM t_baltest_inv WHERE fmaterial='D3-M1'"));
	}

	@Test
	void sumCheckFindsBalancesOffTheirSnapshotsAndRepairMendsThemWithRunningYearTotals() throws Exception {
		// D4-M2's balance goes from 1 to 3, away from its snapshot total of 1.
		DB.execute(DBRoute.meta, "UPDATE t_baltest_inv SET fqty=fqty+2 WHERE fmaterial='D4-M2'");
		// Only the March period row of D4-M1 is corrupted. The sum check reports it by keycol (a
		// quoted string), not by fid.
		DB.execute(DBRoute.meta, "UPDATE t_baltest_invper SET fqty_in=1, fqty_bal=6, fqty_yearin=9 WHERE fmaterial='D4-M1' AND fperiod=202603");
		String m1 = keycol("D4-M1");
		String m2 = keycol("D4-M2");

		assertEquals(asList("C|{\"ids\":[\"" + m2 + "\"]}|1"), subTasks(publish("C", "B", "baltest_inv")));
		long perTask = publish("C", "B", "baltest_invper");
		assertEquals(asList("C|{\"ids\":[\"" + m1 + "\"]}|1"), subTasks(perTask));

		publish("H", "B", "baltest_inv");
		publish("H", "B", "baltest_invper");
		assertEquals(asList("1"), rows("SELECT fqty FROM t_baltest_inv WHERE fmaterial='D4-M2'"));
		// The period rows are rebuilt from the snapshots. March runs from 202603 to 202604 with
		// opening 0, in 5, balance 5, year-in 5. April is open-ended (999999) with opening 5, in
		// 3, balance 8 = 5+3, and year-in 8, carried on from March.
		assertEquals(asList("202603|202604|0|5|5|5", "202604|999999|5|3|8|8"),
				rows("SELECT fperiod, fendperiod, fqty, fqty_in, fqty_bal, fqty_yearin FROM t_baltest_invper WHERE fmaterial='D4-M1' ORDER BY fperiod"));
		operate("retry", "bal_check_repair_task", subTaskIds(perTask));
		assertEquals(asList("D||0"), subTasks(perTask));
	}

	@Test
	void deletedBillCheckFindsItsSnapshotRowsAndRepairReversesThem() throws Exception {
		long b1 = d5;
		DB.execute(DBRoute.meta, "DELETE FROM t_baltest_bill_e WHERE fid=?", new Object[] {b1});
		// Entries and header are deleted directly, so the snapshot rows of this bill lose their
		// source.
		DB.execute(DBRoute.meta, "DELETE FROM t_baltest_bill WHERE fid=?", new Object[] {b1});

		long task = publish("D", "B", "baltest_inv");
		// The deleted-bill check groups its result under the bill entity name rather than under
		// "ids".
		assertEquals(asList("C|{\"baltest_bill\":[" + b1 + "]}|1"), subTasks(task));
		assertEquals(asList("F||0"), subTasks(publish("I", "B", "baltest_inv")));
		// Reversing D5-1's 5 from a balance of 6 leaves the 1 that D5-2 put in.
		assertEquals(asList("1"), rows("SELECT fqty FROM t_baltest_inv WHERE fmaterial='D5-M1'"));
		assertEquals(asList("B"), rows("SELECT fstatus FROM t_baltest_inv_sp WHERE fbillid=?", b1));
		operate("retry", "bal_check_repair_task", subTaskIds(task));
		assertEquals(asList("D||0"), subTasks(task));
	}

	@Test
	void disabledRuleCheckFindsItsRowsAndRepairRollsThemBackThenClearRemovesSupersededRows() throws Exception {
		// The rule file is reused under a new id and number, and it fires on submit instead of
		// audit, so only bills submitted here go through it.
		BalTestApp.saveRule(new String(Files.readAllBytes(new File("src/test/resources/rules/baltest_inv_bill.json").toPath()), "UTF-8")
				.replace("baltest_inv_r1", "baltest_inv_d6").replace("BT-INV-01", "BT-INV-D6").replace("\"audit\"", "\"submit\""));
		long b1 = bill("D6-1", "2026-03-05", "D6-M1", "W1", 5);
		op("submit", b1);
		DB.execute(DBRoute.meta, "UPDATE t_bal_updateruledesign SET fenable=0 WHERE fid='baltest_inv_d6'");
		// The rule is disabled behind the engine, and the version is bumped so the change is seen
		// in place of the cached rules.
		BalanceRuleCacheUtils.updateBalVersion("baltest_inv");

		long task = publish("J", "B", "baltest_inv");
		assertEquals(asList("C|{\"ids\":[" + b1 + "]}|1"), subTasks(task));
		operate("repair", "bal_check_repair_task", subTaskIds(task));
		assertEquals(asList("D||0"), subTasks(task));
		// Rolling back the disabled rule's only update takes D6-M1 from 5 back to 0.
		assertEquals(asList("0"), rows("SELECT fqty FROM t_baltest_inv WHERE fmaterial='D6-M1'"));
		assertEquals(asList("1|1|baltest_inv_d6"), rows("SELECT fstatus, frepaircount, frule FROM t_bal_repair_record WHERE ftask=?", task));
		assertEquals(asList("B"), rows("SELECT fstatus FROM t_baltest_inv_sp WHERE fbillid=?", b1));

		long clear = publish("E", "B", "baltest_inv");
		assertEquals("F", rows("SELECT fstatus FROM t_bal_check_repair_task WHERE fparenttask=?", clear).get(0));
		assertEquals(0, rows("SELECT fid FROM t_baltest_inv_sp WHERE fbillid=?", b1).size());
		// The message says the task type is "clear rolled-back snapshots" and that the re-execute
		// button must be used, so goon is refused for this sub-task.
		assertEquals("任务类型为“清除已回滚的快照”，请使用重新执行按钮。", operate("goon", "bal_check_repair_task", subTaskIds(clear)).getMessage());
	}

	@Test
	void incrementalCheckGoesOnFromThePointOfTheLastOne() throws Exception {
		// The first incremental check is clean and sets the point the next one starts from.
		assertEquals(asList("D||0"), subTasks(publish("A", "A", "baltest_inv")));
		op("audit", bill("D12-2", "2026-03-05", "D12-M2", "W1", 1));
		String m1 = keycol("D12-M1");
		String m2 = keycol("D12-M2");
		DB.execute(DBRoute.meta, "UPDATE t_baltest_inv SET fkeycol=fmaterial WHERE fmaterial IN ('D12-M1','D12-M2')");
		String m2Id = rows("SELECT fid FROM t_baltest_inv WHERE fmaterial='D12-M2'").get(0);
		// Both keys are broken, but only D12-M2, whose balance row came after the last check, is
		// reported.
		assertEquals(asList("C|{\"ids\":[" + m2Id + "]}|1"), subTasks(publish("A", "A", "baltest_inv")));
		// Both keys are put back so that later full checks do not report these rows.
		DB.execute(DBRoute.meta, "UPDATE t_baltest_inv SET fkeycol=CASE fmaterial WHEN 'D12-M1' THEN ? ELSE ? END"
				+ " WHERE fmaterial IN ('D12-M1','D12-M2')", new Object[] {m1, m2});
	}

	@Test
	void publishRefusesWrongRangesAutoNumbersMissingBillsBatchesAndRepeats() throws Exception {
		// Each message lists the ranges that are allowed for that task type. Type B with range C
		// also needs a bill entity, and none is set here.
		assertEquals("操作范围只能选择“增量操作”、“全量操作”、“按余额条件操作”。", publishError(task("A", "C", "baltest_inv")));
		assertEquals("操作范围只能选择“增量操作”、“全量操作”、“按单据条件操作”。", publishError(task("B", "D", "baltest_inv")));
		assertEquals("操作范围只能选择“增量操作”、“全量操作”。", publishError(task("D", "C", "baltest_inv")));
		assertEquals("操作范围只能选择“全量操作”。", publishError(task("E", "A", "baltest_inv")));
		assertEquals("“按单据条件操作”时单据实体不能为空。", publishError(task("B", "C", "baltest_inv")));
		DynamicObject auto = task("A", "B", "baltest_inv");
		auto.set("taskno", "Auto-1");
		assertEquals("任务编号不能以auto开头，无论大小写。", publishError(auto));
		DynamicObject old = task("A", "B", "baltest_inv");
		// 8 * 24 * 3600 * 1000L is 691,200,000 ms. That is eight days, past the seven-day limit.
		// The long factor keeps the product from overflowing int.
		old.set("createdate", new Date(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L));
		assertEquals("7天前的任务，不能再次执行，可创建新任务。", publishError(old));
		// Two tasks in one publish are refused as a batch.
		assertEquals("不允许批量操作。", operate("publishtask", "bal_check_repair", save(task("A", "B", "baltest_inv")), save(task("A", "B", "baltest_inv"))).getMessage());

		long task = publish("A", "B", "baltest_inv");
		// Publishing an already published task again is refused.
		assertEquals("已存在任务，不能重复发布，点击查看子任务。", operate("publishtask", "bal_check_repair", task).getMessage());
	}

	@Test
	void subTaskOperationsNeedResultsForRepairAndNoneForGoOn() throws Exception {
		Object[] subTask = subTaskIds(publish("C", "B", "baltest_inv"));
		// Repair needs found differences; this fresh sum check found none.
		assertEquals("没有差异数据，不能执行修复差异。", operate("repair", "bal_check_repair_task", subTask).getMessage());
		DB.execute(DBRoute.meta, "UPDATE t_baltest_inv SET fqty=fqty+2 WHERE fmaterial='D8-M1'");
		// Retry checks again and now finds the raised balance, so goon then refuses until the
		// difference is repaired.
		assertTrue(operate("retry", "bal_check_repair_task", subTask).isSuccess());
		assertEquals("存在差异数据，需先执行修复差异。", operate("goon", "bal_check_repair_task", subTask).getMessage());
		DB.execute(DBRoute.meta, "UPDATE t_bal_check_repair_task SET fcreatedate=? WHERE fid=?",
				new Object[] {new Date(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L), subTask[0]});
		// Ageing the sub-task's own create date also blocks it.
		assertEquals("7天前的任务，不能再次执行，可创建新任务。", operate("repair", "bal_check_repair_task", subTask).getMessage());
		// The balance is lowered again so other tests see consistent data.
		DB.execute(DBRoute.meta, "UPDATE t_baltest_inv SET fqty=fqty-2 WHERE fmaterial='D8-M1'");
	}

	@Test
	void forceStopBlocksSubTasksWithTheModulesMessageAndRestoreLiftsIt() throws Exception {
		long task = publish("A", "B", "baltest_inv");
		Object[] subTask = subTaskIds(task);
		assertTrue(operate("forcestop", "bal_check_repair", task).isSuccess());
		assertEquals("父任务已手工终止，不能再执行操作。", operate("retry", "bal_check_repair_task", subTask).getMessage());
		// A sub-task consumed straight from the queue is also blocked. It is marked E with run
		// status 2, and the parent's message is recorded.
		BalRepairManager.consumerTask(new TaskMsg("baltest", (Long) subTask[0], TaskMsg.MODE_RETRY));
		assertEquals(asList("E|2|父任务已手工终止，不能再执行操作。"), rows("SELECT fstatus, frunstatus, ferrormsg_tag FROM t_bal_check_repair_task WHERE fid=?", subTask));

		assertTrue(operate("restoretask", "bal_check_repair", task).isSuccess());
		// Restore sets the parent back to the state it had after publish, and retry works again.
		assertEquals("B", rows("SELECT fopresult FROM t_bal_check_repair WHERE fid=?", task).get(0));
		assertTrue(operate("retry", "bal_check_repair_task", subTask).isSuccess());
		assertEquals(asList("D||0"), subTasks(task));
	}

	@Test
	void repairApiMendsBalancesByKeycol() throws Exception {
		DB.execute(DBRoute.meta, "UPDATE t_baltest_inv SET fqty=1 WHERE fmaterial='D11-M1'");
		// Called directly with a list of keycols and no task, the repair takes D11-M1 from 1 back
		// to its snapshot total of 5.
		BalRepairManager.repairSpDataSumBalByKey(BalanceTB.getBalanceTB("baltest_inv"), singletonList(keycol("D11-M1")));
		assertEquals(asList("5"), rows("SELECT fqty FROM t_baltest_inv WHERE fmaterial='D11-M1'"));
	}

	private static String keycol(String material) {
		return rows("SELECT fkeycol FROM t_baltest_inv WHERE fmaterial=?", material).get(0);
	}

	/** A saved, published task over the ids made since the test started; its sub-tasks have run. */
	private static long publish(String type, String range, String bal) {
		long task = save(task(type, range, bal));
		OperationResult result = operate("publishtask", "bal_check_repair", task);
		assertTrue(result.isSuccess(), result.getMessage());
		return task;
	}

	private static DynamicObject task(String type, String range, String bal) {
		DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bal_check_repair");
		// The number starts with "T" so it never meets the rule against "auto" prefixes.
		task.set("taskno", "T" + type + from);
		task.set("tasktype", type);
		task.set("oprange", range);
		task.set("bal", bal);
		task.set("idfrom", from);
		task.set("createdate", new Date());
		return task;
	}

	private static long save(DynamicObject task) {
		SaveServiceHelper.save(new DynamicObject[] {task});
		// The primary key is read back after the save, which fills it in.
		return (Long) task.getPkValue();
	}

	private static String publishError(DynamicObject task) {
		OperationResult result = operate("publishtask", "bal_check_repair", save(task));
		// A publish that succeeds here makes the calling test fail before any message is compared.
		assertEquals(false, result.isSuccess());
		return result.getMessage();
	}

	private static OperationResult operate(String op, String entity, Object... pks) {
		OperationResult result = OperationServiceHelper.executeOperate(op, entity, pks, OperateOption.create());
		// Waits up to 60 seconds for queued sub-task work to finish, so that the next queries see
		// its results.
		MQFactory.awaitIdle(60000);
		return result;
	}

	private static Object[] subTaskIds(long task) {
		return rows("SELECT fid FROM t_bal_check_repair_task WHERE fparenttask=?", task).stream().map(Long::valueOf).toArray();
	}

	private static List<String> subTasks(long task) {
		// Ordering by task number keeps the list order the same from run to run.
		return rows("SELECT fstatus, fresultdata_tag, fdefcount FROM t_bal_check_repair_task WHERE fparenttask=? ORDER BY ftaskno", task);
	}
}
