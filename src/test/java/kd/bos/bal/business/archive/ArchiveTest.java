/*
 * Drives the archive jobs of the sample application end to end: each test saves a task record,
 * runs its operation, waits for the message queue, then checks the tables with SQL. All bills are
 * created and audited once before the tests. Rows and bills are made to look old by moving their
 * ids back by DAYS_200, since the jobs judge age by id. Each test works on its own material
 * prefix, so the tests share the tables without reading each other's rows.
 */
package kd.bos.bal.business.archive;

import static java.util.Arrays.asList;
import static kd.bos.bal.BalTestApp.bill;
import static kd.bos.bal.BalTestApp.op;
import static kd.bos.bal.BalTestApp.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bal.BalTestApp;
import kd.bos.bal.Forms;
import kd.bos.bal.common.BalUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.list.ListView;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Jobs C1 to C7 on the sample application: per-record split, record split and revert, carry-forward. */
class ArchiveTest {

    /** 200 days in ids: rows and bills moved back by it are older than the default limits (180 days). */
    private static final long DAYS_200 = BalUtil.getIdByDays(0) - BalUtil.getIdByDays(200);

    /** C5-2 made 200 days ago, C5-3 now. */
    private static long b2;
    /**
     * Kept at its saved id, so its snapshot rows lie after the carry-forward point of 190 days
     * used below.
     */
    private static long b3;

    /** The bills of every test, audited in one operation (each balance update waits for its notification). */
    @BeforeAll
    static void load() throws Exception {
        BalTestApp.load();
        // Clears carry-forward points left by an earlier run; a point covering these bills would
        // refuse their balance update, as the carry-forward test shows for C5-2.
        sql("DELETE FROM t_bal_spdata_split_point");
        // Aged before the audit, so the balance snapshots are written with the old bill id.
        b2 = oldBill(bill("C5-2", "2026-03-02", "C5-M1", "W1", -3));
        b3 = bill("C5-3", "2026-12-01", "C5-M1", "W1", 1);
        // One audit for all bills; the C1 bills span 201811 to 201903 for the period split, and
        // each of the others feeds one test by its prefix.
        op("audit", bill("C1-1", "2018-11-05", "C1-M1", "W1", 10), bill("C1-2", "2019-03-02", "C1-M1", "W1", -4),
                bill("C3-1", "2026-03-05", "C3-M1", "W1", 10, "C3-M2", "W1", 5, "C3-M3", "W1", 3),
                bill("C3-2", "2026-03-06", "C3-M1", "W1", -10, "C3-M3", "W1", -3),
                bill("C4-1", "2026-03-05", "C4-M1", "W1", 3), bill("C4-2", "2026-03-06", "C4-M1", "W1", -3),
                bill("C9-1", "2026-03-05", "C9-M1", "W1", 1), bill("C9-2", "2026-03-06", "C9-M1", "W1", -1),
                bill("F2-1", "2026-03-05", "F2-M1", "W1", 1, "F2-M2", "W1", 1),
                bill("F2-2", "2026-03-06", "F2-M1", "W1", -1, "F2-M2", "W1", -1),
                oldBill(bill("C5-1", "2026-03-01", "C5-M1", "W1", 10, "C5-M2", "W1", 4)), b2, b3);
    }

    @AfterAll
    static void cleanUp() {
        // Leaves no points or period splits behind for the next run.
        sql("DELETE FROM t_bal_spdata_split_point");
        sql("DELETE FROM t_bal_per_record_split");
    }

    @Test
    void perRecordSplitSplitsEverySpanningRecordAtThePeriod() {
        // Starts without a split, so the period read after the task comes from this task.
        sql("DELETE FROM t_bal_per_record_split");
        BalanceTB invPer = BalanceTB.getBalanceTB("baltest_invper");
        BalPerRecordSplitManager.getSplitPeriod(invPer);
        long task = save("bal_per_record_split", "bal", "baltest_invper", "period", 201901);
        assertTrue(operate("saveandrun", "bal_per_record_split", task).isSuccess());
        assertEquals(201901, BalPerRecordSplitManager.getSplitPeriod(invPer));

        // C1-M1 got +10 in 201811 and -4 in 201903, and the split at 201901 cuts the first record
        // in two. The middle record starts from 10 with no movement, and its year columns are 0
        // because a new year begins. The negative quantity counts as fqty_in -4, giving a balance
        // of 6.
        assertEquals(asList("201811|201901|0|10|0|10|10|0", "201901|201903|10|0|0|10|0|0", "201903|999999|10|-4|0|6|-4|0"),
                rows("SELECT fperiod, fendperiod, fqty, fqty_in, fqty_out, fqty_bal, fqty_yearin, fqty_yearout"
                        + " FROM t_baltest_invper WHERE fmaterial = 'C1-M1' ORDER BY fperiod"));
        // The task number is the balance and the period joined by an underscore.
        assertEquals(asList("baltest_invper_201901|D"), rows("SELECT ftaskno, fstatus FROM t_bal_per_record_split WHERE fid = ?", task));
    }

    @Test
    void perRecordSplitRefusesAnInvalidPeriodAndForYearColumnsAPeriodNotFirstOfAYear() {
        // Month 13 is not a valid period; 201902 is valid but is not the first period of a year,
        // which a table with year columns needs.
        assertEquals("归档期间字段输入不合法。", operate("saveandrun", "bal_per_record_split",
                save("bal_per_record_split", "bal", "baltest_invper", "period", 201913)).getMessage());
        assertEquals("带年收发字段的余额表，只能按年第一期设置归档期间。", operate("saveandrun", "bal_per_record_split",
                save("bal_per_record_split", "bal", "baltest_invper", "period", 201902)).getMessage());
    }

    @Test
    void recordSplitArchivesOldZeroRowsAndALaterUpdateRestoresItsKey() throws Exception {
        // C3-M1 (10-10) and C3-M3 (3-3) are zero, while C3-M2 keeps 5.
        List<String> zeroIds = ageBalanceRows("C3-%");
        // Captured before archiving, to compare with the key table after the later update.
        List<String> m3 = rows("SELECT fid FROM t_baltest_inv WHERE fmaterial = 'C3-M3'");
        long task = publish("bal_record_split", "taskno", "C3", "tasktype", "1", "bal", "baltest_inv");

        // The parent ends with version 1 and result B, and its one sub-task, C3_000001, has status
        // F.
        assertEquals(asList("1|B|C3_000001|F"), rows("SELECT p.fver, p.fopresult, t.ftaskno, t.fstatus FROM t_bal_record_split p"
                + " JOIN t_bal_record_split_task t ON t.fparenttask = p.fid WHERE p.fid = ?", task));
        assertEquals(asList("C3-M2|5"), balances("C3-%"));
        // Archived rows move to t_baltest_inv_kb under their own ids.
        assertEquals(zeroIds, kbIds(zeroIds));

        // A new C3-M1 movement brings back a balance row and removes its id from the key table, so
        // only C3-M3's id is left there.
        op("audit", bill("C3-3", "2026-04-01", "C3-M1", "W1", 2));
        assertEquals(asList("C3-M1|2", "C3-M2|5"), balances("C3-%"));
        assertEquals(m3, kbIds(zeroIds));
    }

    @Test
    void revertTaskRestoresArchivedRows() {
        List<String> ids = ageBalanceRows("C4-%");
        publish("bal_record_split", "taskno", "C4S", "tasktype", "1", "bal", "baltest_inv");
        assertEquals(ids, kbIds(ids));

        // Task type 2 reverts what type 1 archived.
        long task = publish("bal_record_split", "taskno", "C4R", "tasktype", "2", "bal", "baltest_inv");
        assertEquals(asList("B|F"), rows("SELECT p.fopresult, t.fstatus FROM t_bal_record_split p"
                + " JOIN t_bal_record_split_task t ON t.fparenttask = p.fid WHERE p.fid = ?", task));
        // The row comes back under its old id with qty 0; flastprice is 1 because bill() sets
        // every price to 1.
        assertEquals(asList(ids.get(0) + "|C4-M1|0|1"), rows("SELECT fid, fmaterial, fqty, flastprice FROM t_baltest_inv WHERE fmaterial = 'C4-M1'"));
        assertEquals(asList(), kbIds(ids));
    }

    @Test
    void recordSplitFailsWithoutABalanceOnAPeriodTableAndWhenTheColumnSetChanged() {
        // With no balance given, the parent fails with result C and an error text, which (?s)
        // matches across lines.
        long noBal = publish("bal_record_split", "taskno", "C9N", "tasktype", "1");
        assertTrue(rows("SELECT fopresult, ferrorinfo_tag FROM t_bal_record_split WHERE fid = ?", noBal).get(0).matches("(?s)C\\|.+"));

        // ageBalanceRows only touches t_baltest_inv, so the period table's rows are aged here.
        sql("UPDATE t_baltest_invper SET fid = fid - ? WHERE fmaterial = 'C9-M1'", DAYS_200);
        long perTask = publish("bal_record_split", "taskno", "C9P", "tasktype", "1", "bal", "baltest_invper");
        assertTrue(subTask("bal_record_split", perTask, "ferrormsg_tag").startsWith("E|只有即时余额类型的余额表才能运行任务。"));

        ageBalanceRows("C9-%");
        long task = publish("bal_record_split", "taskno", "C9", "tasktype", "1", "bal", "baltest_inv");
        // A version that no longer matches makes the retry fail on the column-combination check.
        sql("UPDATE t_bal_record_split SET fver = 99 WHERE fid = ?", task);
        operate("retry", "bal_record_split_task", subTaskId("bal_record_split", task));
        assertTrue(subTask("bal_record_split", task, "ferrormsg_tag").startsWith("E|当前任务使用的字段组合与余额表中的字段组合不一致，请重新发布任务。"));
    }

    @Test
    void carryForwardMergesSnapshotsOfOlderBillsAndRecordsThePoint() {
        // 190 days back lies after C5-1 and C5-2 (200 days old) and before C5-3.
        Date point = BalUtil.getDateByDays(190);
        long task = publish("bal_spdata_split", "taskno", "C5", "bal", "baltest_inv", "timepoint", point, "spdatatype", "1");

        assertEquals(asList("B|F"), rows("SELECT p.fopresult, t.fstatus FROM t_bal_spdata_split p"
                + " JOIN t_bal_spdata_split_task t ON t.fparenttask = p.fid WHERE p.fid = ?", task));
        // C5-M1's snapshots of +10 and -3 merge into one row with bill id 0 and quantity 7, and
        // C5-M2's +4 into one row with 4; C5-3's +1 stays under its own bill id. Rows are ordered
        // by material, then bill id, so 0 comes first.
        assertEquals(asList("0|7|2", b3 + "|1|0", "0|4|2"), rows("SELECT s.fbillid, s.fqty, s.fupdatetype FROM t_baltest_inv_sp s"
                + " JOIN t_baltest_inv b ON b.fkeycol = s.fkeycol WHERE b.fmaterial LIKE 'C5-%' ORDER BY b.fmaterial, s.fbillid"));
        SpDataArchInfo info = BalSpDataSplitManager.getSpDataArchInfo("baltest_inv");
        assertEquals(BalUtil.getIdByDate(point), info.getLimitId());

        // C5-2 lies within the point, so its unaudit is refused and C5-M1 stays at 10-3+1=8.
        KDBizException e = assertThrows(KDBizException.class, () -> op("unaudit", b2));
        assertTrue(e.getMessage().endsWith("余额表baltest_inv快照结转记录点范围内的单据不允许余额更新，具体的单据有：C5-2。"), e.getMessage());
        assertEquals(asList("C5-M1|8", "C5-M2|4"), balances("C5-%"));
    }

    @Test
    void carryForwardRefusesATimePointAfterTheLimit() {
        // Now is after the 180-day limit, so the parent fails with result C.
        long task = publish("bal_spdata_split", "taskno", "C5X", "bal", "baltest_inv", "timepoint", new Date(), "spdatatype", "1");
        assertTrue(rows("SELECT fopresult, ferrorinfo_tag FROM t_bal_spdata_split WHERE fid = ?", task).get(0)
                .startsWith("C|ID分界点超出了参数配置，时间分界点不能大于："));
    }

    @Test
    void subTasksRunAgainOnlyUnderTheCurrentPointAndAnUnstoppedParent() {
        // After C6B runs at 190 days, the recorded point no longer matches C6A's point of 200
        // days, so C6A's retried sub-task fails.
        long older = publish("bal_spdata_split", "taskno", "C6A", "bal", "baltest_inv", "timepoint", BalUtil.getDateByDays(200), "spdatatype", "1");
        long task = publish("bal_spdata_split", "taskno", "C6B", "bal", "baltest_inv", "timepoint", BalUtil.getDateByDays(190), "spdatatype", "1");
        operate("retry", "bal_spdata_split_task", subTaskId("bal_spdata_split", older));
        assertTrue(subTask("bal_spdata_split", older, "ferrormsg_tag").startsWith("E|任务的ID分界点与结转记录点不一致，不能做结转任务，请重新发布任务。"));

        // A force-stopped parent blocks goon on its sub-task until restoretask lifts the stop.
        operate("forcestop", "bal_spdata_split", task);
        assertEquals("父任务已手工终止，不能再执行操作。", operate("goon", "bal_spdata_split_task", subTaskId("bal_spdata_split", task)).getMessage());
        operate("restoretask", "bal_spdata_split", task);
        assertTrue(operate("goon", "bal_spdata_split_task", subTaskId("bal_spdata_split", task)).isSuccess());
        assertEquals("F|2", subTask("bal_spdata_split", task, "frunstatus"));
    }

    @Test
    void recordSplitFormPublishesWithItsBalanceFilterAndTellsWhenNothingIsPublishedOrSelected() {
        // F2-M1 and F2-M2 are both zero and aged; the form filter below limits the task to F2-M1.
        List<String> ids = ageBalanceRows("F2-%");
        FormView view = Forms.open("bal_record_split", null);
        // showtask before any publish gives the first tip checked below.
        view.click("showtask");
        view.getModel().setValue("tasktype", "1");
        view.getModel().setValue("bal", "baltest_inv");
        FilterCondition.SimpleFilterRow row = new FilterCondition.SimpleFilterRow();
        row.setFieldName("material");
        row.setValue(asList("F2-M1"));
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(row);
        ((FilterGrid) view.getControl("balfsitem")).SetValue(condition);
        // Publishing runs asynchronously, so the test waits for the queue before closing.
        view.click("publishtask");
        MQFactory.awaitIdle(60000);
        view.close();
        // The list opens with nothing selected, which gives the second tip.
        ListView list = Forms.list("bal_record_split", null);
        list.click("showtask");
        list.close();

        assertEquals(asList("[bal_record_split] tip: 还未发布子任务。", "[bal_record_split list] tip: 请选择一条记录。"), tips(view, list));
        assertEquals(asList("F2-M2|0"), balances("F2-%"));
        // Only F2-M1's row went to the key table; F2-M2 stays with 0.
        assertEquals(1, kbIds(ids).size());
    }

    @Test
    void carryForwardFormKeepsTheTimePointWithinTheLimit() {
        // Without a recorded point, the time point starts at the 180-day limit.
        sql("DELETE FROM t_bal_spdata_split_point");
        FormView view = Forms.open("bal_spdata_split", null);
        view.click("showtask");
        view.getModel().setValue("bal", "baltest_inv");
        Date limit = BalUtil.getDateByDays(180, true);
        assertEquals(limit, view.getModel().getValue("timepoint"));
        // A time point after the limit is set back to it with a tip, and the id point follows.
        view.getModel().setValue("timepoint", new Date());
        view.close();

        assertEquals(asList("[bal_spdata_split] tip: 还未发布子任务。", "[bal_spdata_split] tip: ID分界点计算不合法，时间分界点不能大于："
                + new SimpleDateFormat("yyyy-MM").format(limit) + "，已自动调整。"), tips(view));
        assertEquals(limit, view.getModel().getValue("timepoint"));
        assertEquals(BalUtil.getIdByDate(limit), view.getModel().getValue("idpoint"));
    }

    /**
     * Collects shown lines containing "tip: " from each view, in the order the views are given.
     */
    private static List<String> tips(FormView... views) {
        List<String> tips = new ArrayList<>();
        for (FormView view : views) {
            view.getShown().stream().filter(line -> line.contains("tip: ")).forEach(tips::add);
        }
        return tips;
    }

    private static void sql(String sql, Object... params) {
        DB.execute(DBRoute.meta, sql, params);
    }

    /** Moves the balance rows back 200 days, made and last modified then; returns the ids of the zero rows. */
    private static List<String> ageBalanceRows(String material) {
        // A LIKE pattern such as "C3-%" picks one test's rows.
        sql("UPDATE t_baltest_inv SET fid = fid - ?, fmodifytime = DATEADD(DAY, -200, fmodifytime) WHERE fmaterial LIKE ?",
                DAYS_200, material);
        // Only rows with fqty 0 are returned, ordered by id so the list compares directly with
        // kbIds.
        return rows("SELECT fid FROM t_baltest_inv WHERE fmaterial LIKE ? AND fqty = 0 ORDER BY fid", material);
    }

    /** The bill made 200 days ago: its id moves back. */
    private static long oldBill(long id) {
        // Header and entry rows share fid, so both move to keep the bill whole.
        sql("UPDATE t_baltest_bill SET fid = ? WHERE fid = ?", id - DAYS_200, id);
        sql("UPDATE t_baltest_bill_e SET fid = ? WHERE fid = ?", id - DAYS_200, id);
        return id - DAYS_200;
    }

    private static List<String> balances(String material) {
        return rows("SELECT fmaterial, fqty FROM t_baltest_inv WHERE fmaterial LIKE ? ORDER BY fmaterial", material);
    }

    private static List<String> kbIds(List<String> ids) {
        // One placeholder per id; the result is ordered by id like the list from ageBalanceRows.
        return rows("SELECT fid FROM t_baltest_inv_kb WHERE fid IN (" + String.join(",", Collections.nCopies(ids.size(), "?")) + ") ORDER BY fid",
                ids.toArray());
    }

    /** Status and the given column of the task's first sub-task. */
    private static String subTask(String parent, long task, String col) {
        // The sub-task table name is built from the parent entity, for example
        // t_bal_record_split_task for bal_record_split.
        return rows("SELECT fstatus, " + col + " FROM t_" + parent + "_task WHERE fid = ?", subTaskId(parent, task)).get(0);
    }

    private static long subTaskId(String parent, long task) {
        return Long.parseLong(rows("SELECT fid FROM t_" + parent + "_task WHERE fparenttask = ? ORDER BY fid", task).get(0));
    }

    private static long save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // values are name and value pairs; an odd count fails on the last name.
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return (Long) obj.getPkValue();
    }

    private static long publish(String entity, Object... values) {
        long id = save(entity, values);
        // Asserts only that publishing succeeded; each test checks how the task ended through its
        // tables.
        assertTrue(operate("publishtask", entity, id).isSuccess());
        return id;
    }

    private static OperationResult operate(String opKey, String entity, long id) {
        // Waits up to 60000 ms for the queue to go idle, so asynchronous task work has finished
        // before the caller checks.
        OperationResult result = OperationServiceHelper.executeOperate(opKey, entity, new Object[] {id}, OperateOption.create());
        MQFactory.awaitIdle(60000);
        return result;
    }
}
