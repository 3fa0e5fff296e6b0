/*
 * Tests BalManager's synchronous paths on the loaded test app: rule loading, audit and unaudit,
 * refusal below a carry-forward point, rollback, recalculation, and behaviour under bal_config
 * switches. Bills come from BalTestApp.bill, and table rows read by rows are compared as
 * "|"-joined strings. Each test uses its own material codes so the shared tables don't mix.
 * Changes to rules, configuration or the static BalTestApp.hook are undone in finally, and each
 * metadata or config change is followed by a version bump or clearConfigCache.
 */
package kd.bos.bal.business.core;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singleton;
import static kd.bos.bal.BalTestApp.BILL;
import static kd.bos.bal.BalTestApp.bill;
import static kd.bos.bal.BalTestApp.op;
import static kd.bos.bal.BalTestApp.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.bal.BalTestApp;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.BalReUpdateParam;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.balance.BalanceRuleCacheUtils;
import kd.bos.metadata.balance.BalanceUpdateRuleTemplate;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BalManagerTest {

	@BeforeAll
	static void loadApp() throws Exception {
		BalTestApp.load();
	}

	@Test
	void loadUpdateRuleGivesTheEnabledRulesOfAnEnabledBalance() throws Exception {
		// A second rule, r9, for the same balance is copied from r1's JSON with its id and number
		// changed, then disabled.
		BalTestApp.saveRule(ruleJson("baltest_inv_bill.json").replace("baltest_inv_r1", "baltest_inv_r9").replace("BT-INV-01", "BT-INV-09"));
		setField("bal_updaterule", "baltest_inv_r9", "enable", false);
		try {
			assertEquals(asList("baltest_inv_r1"), ids(BalManager.loadUpdateRule("baltest_inv")));
			// With sysstatus "1" on the balance itself, no rules are expected at all; finally
			// restores "0" and deletes r9.
			setField("bal_balanceinfo", "baltest_inv", "sysstatus", "1");
			assertEquals(emptyList(), ids(BalManager.loadUpdateRule("baltest_inv")));
		} finally {
			setField("bal_balanceinfo", "baltest_inv", "sysstatus", "0");
			DeleteServiceHelper.delete("bal_updaterule", new QFilter("id", "=", "baltest_inv_r9").toArray());
			BalanceRuleCacheUtils.updateBalVersion("baltest_inv");
		}
	}

	@Test
	void auditAddsBillQuantitiesToBalancesAndUnauditReversesThem() throws Exception {
		// b1 has two entries, A1-M1 5 and A1-M2 3, in 202603; b2 has A1-M1 4 in 202605.
		long b1 = bill("A1-1", "2026-03-05", "A1-M1", "W1", 5, "A1-M2", "W1", 3);
		long b2 = bill("A1-2", "2026-05-10", "A1-M1", "W1", 4);
		op("audit", b1, b2);

		String k1 = keycol(BalanceTB.getBalanceTB("baltest_inv"), "A1-M1", "W1");
		String k2 = keycol(BalanceTB.getBalanceTB("baltest_inv"), "A1-M2", "W1");
		// A1-M1 gets 5 + 4 = 9 and A1-M2 gets 3.
		assertEquals(asList(k1 + "|9", k2 + "|3"), rows("SELECT fkeycol, fqty FROM t_baltest_inv WHERE fmaterial LIKE 'A1-%' ORDER BY fmaterial"));
		// A1-M1 splits into 202603 to 202605 (opening 0, in 5, balance 5) and 202605 to 999999
		// (opening 5, in 4, balance 9). A1-M2 keeps one open row.
		assertEquals(asList(keycol(BalanceTB.getBalanceTB("baltest_invper"), "A1-M1", "W1") + "|202603|202605|0|5|5",
				k1 + "|202605|999999|5|4|9", k2 + "|202603|999999|0|3|3"),
				rows("SELECT fkeycol, fperiod, fendperiod, fqty, fqty_in, fqty_bal FROM t_baltest_invper WHERE fmaterial LIKE 'A1-%' ORDER BY fmaterial, fperiod"));
		// One active (A) movement row per bill entry.
		assertEquals(asList(b1 + "|3|A", b1 + "|5|A", b2 + "|4|A"), rows("SELECT fbillid, fqty, fstatus FROM t_baltest_inv_sp WHERE fbillid IN (?,?) ORDER BY fbillid, fqty", b1, b2));
		assertEquals(asList(b1 + "|202603|3|A", b1 + "|202603|5|A", b2 + "|202605|4|A"),
				rows("SELECT fbillid, fperiod, fqty_in, fstatus FROM t_baltest_invper_sp WHERE fbillid IN (?,?) ORDER BY fbillid, fqty_in", b1, b2));
		// One log header for the audit of both bills, joined to one detail row per rule.
		assertEquals(asList("1|1|baltest_inv_r1|1", "1|1|baltest_invper_r1|1"), rows("SELECT l.ftype, l.fresult, d.fruleno, d.fruleresult FROM t_bal_balance_log l"
				+ " JOIN t_bal_balance_log_d d ON d.fid = l.fid WHERE l.fop = 'audit' AND l.fbillids_tag = ? ORDER BY d.fruleno", "[" + b1 + "," + b2 + "]"));

		op("unaudit", b2);
		// A1-M1 goes back to 9 - 4 = 5.
		assertEquals(asList(k1 + "|5", k2 + "|3"), rows("SELECT fkeycol, fqty FROM t_baltest_inv WHERE fmaterial LIKE 'A1-%' ORDER BY fmaterial"));
		// The 202605 row remains, with the 4 taken out of its in and balance.
		assertEquals(asList("202603|0|5|5", "202605|5|0|5", "202603|0|3|3"),
				rows("SELECT fperiod, fqty, fqty_in, fqty_bal FROM t_baltest_invper WHERE fmaterial LIKE 'A1-%' ORDER BY fmaterial, fperiod"));
		assertEquals(asList("B", "B"), rows("SELECT fstatus FROM t_baltest_inv_sp WHERE fbillid = ? UNION ALL SELECT fstatus FROM t_baltest_invper_sp WHERE fbillid = ?", b2, b2));
	}

	@Test
	void billsOlderThanACarryForwardPointAreRefused() throws Exception {
		long old = bill("A1E-1", "2026-03-05", "A1E-M1", "W1", 2);
		// The point gets a fresh global id after old is created and before newer; the test expects
		// old inside the point's range and newer outside it.
		DynamicObject point = BusinessDataServiceHelper.newDynamicObject("bal_spdata_split_point");
		point.set("bal", "baltest_inv");
		point.set("spdatatype", "1");
		point.set("idpoint", DB.genGlobalLongId());
		SaveServiceHelper.save(new DynamicObject[] {point});
		try {
			long newer = bill("A1E-2", "2026-03-05", "A1E-M1", "W1", 3);
			// The whole audit is refused and names only A1E-1; the next assertion shows that
			// nothing was written.
			KDBizException e = assertThrows(KDBizException.class, () -> op("audit", old, newer));
			assertEquals("余额更新失败：余额表baltest_inv快照结转记录点范围内的单据不允许余额更新，具体的单据有：A1E-1。", e.getMessage());
			assertEquals(emptyList(), rows("SELECT fqty FROM t_baltest_inv WHERE fmaterial = 'A1E-M1'"));
			op("audit", newer);
			assertEquals(asList("3"), rows("SELECT fqty FROM t_baltest_inv WHERE fmaterial = 'A1E-M1'"));
		} finally {
			DeleteServiceHelper.delete("bal_spdata_split_point", new QFilter("id", "=", point.getPkValue()).toArray());
		}
	}

	@Test
	void failedOrRolledBackUpdateLeavesBalancesSnapshotsAndUpdatingRowsAsBefore() throws Exception {
		long b0 = bill("A2-0", "2026-03-05", "A2-M1", "W1", 5);
		op("audit", b0);
		long b1 = bill("A2-1", "2026-03-06", "A2-M1", "W1", 2);
		List<String> before = state(b0, b1);

		// The hook is static and shared; throwing on afterUpdate fails the audit, and finally
		// resets the hook.
		BalTestApp.hook = (event, args) -> {
			if ("afterUpdate".equals(event)) {
				throw new KDBizException("plug-in refuses");
			}
		};
		try {
			assertEquals("plug-in refuses", assertThrows(KDBizException.class, () -> op("audit", b1)).getMessage());
		} finally {
			BalTestApp.hook = null;
		}
		assertEquals(before, state(b0, b1));

		// the update succeeds, then the bill operation's transaction rolls back
		op("audit", true, b1);
		assertEquals(before, state(b0, b1));
	}

	/**
	 * Balance rows, the four movement and pending tables, and T_BAL_UPDATING ids for both bills go
	 * into one list, so the comparison covers content and order.
	 */
	private static List<String> state(long b0, long b1) {
		List<String> state = new ArrayList<>();
		state.addAll(rows("SELECT fkeycol, fqty FROM t_baltest_inv WHERE fmaterial = 'A2-M1'"));
		state.addAll(rows("SELECT fkeycol, fperiod, fendperiod, fqty, fqty_in, fqty_bal FROM t_baltest_invper WHERE fmaterial = 'A2-M1'"));
		for (String tb : new String[] {"t_baltest_inv_sp", "t_baltest_inv_tp", "t_baltest_invper_sp", "t_baltest_invper_tp"}) {
			// The table name is selected as a literal, so equal rows from different tables stay
			// distinct.
			state.addAll(rows("SELECT '" + tb + "', fid, fbillid, fstatus FROM " + tb + " WHERE fbillid IN (?,?) ORDER BY fid", b0, b1));
		}
		state.addAll(rows("SELECT fid FROM T_BAL_UPDATING WHERE fbillid IN (?,?)", b0, b1));
		return state;
	}

	@Test
	void recalculationRebuildsTheMovementRecordsOfABill() throws Exception {
		long b = bill("A3-1", "2026-03-05", "A3-M1", "W1", 5);
		op("audit", b);
		// the bill's quantity changes without an operation; recalculating it under the realtime rule follows
		DynamicObject saved = BusinessDataServiceHelper.loadSingle(b, BILL);
		// The saved bill's first entry changes from 5 to 7 directly.
		saved.getDynamicObjectCollection("entry").get(0).set("qty", new BigDecimal(7));
		SaveServiceHelper.save(new DynamicObject[] {saved});

		// Recalculates under baltest_inv_r1 only, so INV follows the new 7 while INVPER keeps 5.
		BalManager.doReUpdate(singleton((Object) b), UpdateRuleCache.getUpdateRuleFromCache("baltest_inv_r1"));
		MQFactory.awaitIdle(60000);

		assertEquals(asList("7"), rows("SELECT fqty FROM t_baltest_inv WHERE fmaterial = 'A3-M1'"));
		assertEquals(asList("7"), rows("SELECT fqty FROM t_baltest_inv_sp WHERE fbillid = ? AND fstatus = 'A'", b));
		assertEquals(asList("5"), rows("SELECT fqty_bal FROM t_baltest_invper WHERE fmaterial = 'A3-M1'"));
	}

	@Test
	void recalculationWithRulesOfTwoBillsIsRefused() throws Exception {
		// A rule for another bill, baltest_other, built in memory from the same JSON and never
		// saved.
		String json = ruleJson("baltest_inv_bill.json").replace("baltest_inv_r1", "baltest_other_r1").replace(BILL, "baltest_other");
		UpdateRule other = new UpdateRule("baltest_other_r1", true, new BalanceUpdateRuleTemplate().getMetadata(json, null).getRuleElement());
		// One bill id with rules from two bills.
		BalReUpdateParam param = new BalReUpdateParam(singleton((Object) 1L), asList(UpdateRuleCache.getUpdateRuleFromCache("baltest_inv_r1"), other), false);
		RuntimeException e = assertThrows(RuntimeException.class, () -> BalManager.doReUpdate(param));
		assertEquals("重算的规则集合，必须为同一个单据的规则。", e.getMessage());
	}

	@Test
	void checkSpCountConfigDecidesWhetherPluginsRunWithoutMovementRecords() throws Exception {
		// un-auditing a bill that was never audited writes no movement records
		long b = bill("A8-1", "2026-03-05", "A8-M1", "W1", 1);
		List<String> events = new ArrayList<>();
		BalTestApp.hook = (event, args) -> events.add(event);
		// Saved only after the first unaudit, which therefore runs without this row.
		DynamicObject conf = BusinessDataServiceHelper.newDynamicObject("bal_config");
		conf.set("bal", "baltest_inv");
		conf.set("eg_check_spcount", false);
		try {
			op("unaudit", b);
			// Without the row, only beforeRollback fires for an unaudit with no movement records.
			assertEquals(asList("beforeRollback"), events);
			events.clear();
			SaveServiceHelper.save(new DynamicObject[] {conf});
			// Clears the cached config so the new row is read.
			clearConfigCache();
			op("unaudit", b);
			assertEquals(asList("beforeRollback", "beforeJoinUpdate", "afterUpdate"), events);
		} finally {
			BalTestApp.hook = null;
			DeleteServiceHelper.delete("bal_config", new QFilter("bal", "=", "baltest_inv").toArray());
			clearConfigCache();
		}
	}

	@Test
	void withZeroMovementsIgnoredUnauditStillReversesTheAudit() throws Exception {
		DynamicObject conf = BusinessDataServiceHelper.newDynamicObject("bal_config");
		// Starts from the declared defaults so that only eg_ignore_cover differs.
		BalConfig.getDevConf().forEach(conf::set);
		conf.set("bal", "baltest_inv");
		conf.set("eg_ignore_cover", true);
		SaveServiceHelper.save(new DynamicObject[] {conf});
		clearConfigCache();
		try {
			long b = bill("A1Z-1", "2026-03-05", "A1Z-M1", "W1", 5);
			op("audit", b);
			op("unaudit", b);
			// Audit then unaudit brings the 5 back to 0.
			assertEquals(asList("0"), rows("SELECT fqty FROM t_baltest_inv WHERE fmaterial = 'A1Z-M1'"));
		} finally {
			DeleteServiceHelper.delete("bal_config", new QFilter("bal", "=", "baltest_inv").toArray());
			clearConfigCache();
		}
	}

	@Test
	void mergedStatementsGiveTheBalancesOfTheSeparateOnes() throws Exception {
		List<String> balances = new ArrayList<>();
		for (boolean merge : new boolean[] {false, true}) {
			// One material per run, "MS-false" and "MS-true", so the two runs share no rows.
			String m = "MS-" + merge;
			for (String bal : new String[] {"baltest_inv", "baltest_invper"}) {
				DynamicObject conf = BusinessDataServiceHelper.newDynamicObject("bal_config");
				// a saved row sets every setting: the declared defaults but the one compared
				BalConfig.getDevConf().forEach(conf::set);
				conf.set("bal", bal);
				conf.set("mv_merge_sql", merge);
				SaveServiceHelper.save(new DynamicObject[] {conf});
			}
			clearConfigCache();
			try {
				long b1 = bill(m + "-1", "2026-03-05", m, "W1", 5);
				long b2 = bill(m + "-2", "2026-05-10", m, "W1", 4);
				op("audit", b1, b2);
				op("unaudit", b1);
			} finally {
				DeleteServiceHelper.delete("bal_config", new QFilter("bal", "in", asList("baltest_inv", "baltest_invper")).toArray());
				clearConfigCache();
			}
			// Each run's INV and INVPER rows are joined into one string, so the runs are compared
			// whole.
			balances.add(rows("SELECT fqty, flastprice FROM t_baltest_inv WHERE fmaterial = ?", m)
					+ " " + rows("SELECT fperiod, fendperiod, fqty, fqty_in, fqty_bal FROM t_baltest_invper WHERE fmaterial = ? ORDER BY fperiod", m));
		}
		// After 5 in 202603 and 4 in 202605, unauditing the first bill leaves INV at 4, 202603 at
		// 0 and 202605 at 0 + 4 = 4; lastprice is expected to be 1.
		String expected = "[4|1] [202603|202605|0|0|0, 202605|999999|0|4|4]";
		assertEquals(asList(expected, expected), balances);
	}

	/** BalConfig keeps a loaded configuration for a minute. */
	private static void clearConfigCache() throws Exception {
		// CFG_CACHE is a private static map, hence the reflection.
		java.lang.reflect.Field cache = BalConfig.class.getDeclaredField("CFG_CACHE");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/** The keycol the engine computes over the balance's key columns. */
	private static String keycol(BalanceTB bal, Object... values) {
		// Builds a one-row dataset with one string field per key column, takes the values in
		// getKeyCols order, and passes the row to BalEngineUtil.calKeyStr.
		List<String> cols = bal.getKeyCols();
		Field[] fields = new Field[cols.size()];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = new Field(cols.get(i), DataType.StringType);
		}
		List<Object[]> data = new ArrayList<>();
		data.add(values);
		return BalEngineUtil.calKeyStr(Algo.create("keycol").createDataSet(data, new RowMeta(fields)).iterator().next(), cols);
	}

	/**
	 * Bumps baltest_inv's version whatever the entity, so it fits only rows that belong to that
	 * balance.
	 */
	private static void setField(String entity, String pk, String field, Object value) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, entity);
		obj.set(field, value);
		SaveServiceHelper.save(new DynamicObject[] {obj});
		BalanceRuleCacheUtils.updateBalVersion("baltest_inv");
	}

	private static List<String> ids(List<UpdateRule> rules) {
		// Ids keep their returned order, so the assertions also check order.
		return rules.stream().map(UpdateRule::getId).collect(Collectors.toList());
	}

	private static String ruleJson(String file) throws Exception {
		// The path is relative to the working directory and decoded as UTF-8.
		return new String(Files.readAllBytes(new File("src/test/resources/rules", file).toPath()), "UTF-8");
	}
}
