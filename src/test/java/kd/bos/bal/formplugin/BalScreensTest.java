package kd.bos.bal.formplugin;

import static kd.bos.bal.BalTestApp.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bal.BalTestApp;
import kd.bos.bal.Forms;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormView;
import kd.bos.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BalScreensTest {

	@BeforeAll
	static void loadApp() throws Exception {
		BalTestApp.load();
	}

	private static Object save(String entity, Object... values) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < values.length; i += 2) {
			obj.set((String) values[i], values[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj.getPkValue();
	}

	private static String last(FormView view) {
		return view.getShown().get(view.getShown().size() - 1);
	}

	/** Job F1. */
	@Test
	void showverListsTheVersionsOfOneTableAndAVersionShowsWhatChanged() {
		Object ver = save("bal_balance_ver", "bal", "baltest_inv", "op", "disable", "definfo_tag",
				"{\"base_defs\":[{\"def_item\":\"sysstatus\",\"new_val\":\"1\",\"old_val\":\"0\",\"def_risk\":true}],"
						+ "\"dim_defs\":[{\"def_item\":\"qty\",\"new_val\":\"OCC\"}]}");
		ListView list = Forms.list("bal_balanceinfo", new QFilter("number", "in", Arrays.asList("baltest_inv", "baltest_invper")));
		list.select(null, 0, 1);
		list.click("showver");
		assertEquals("[bal_balanceinfo list] tip: 请选择一条记录。", last(list));
		list.select(null, 0);
		list.click("showver");
		assertEquals("[bal_balance_ver list] opens in MainNewTabPage, filter bal = 'baltest_inv'", last(FormView.current()));
		FormView.current().close();
		list.close();

		FormView form = Forms.open("bal_balance_ver", ver);
		List<DynamicObject> rows = form.getModel().getDataEntity(true).getDynamicObjectCollection("defentry");
		assertEquals("状态|禁用|正常|true", row(rows.get(0)));
		assertEquals("Quantity|发生|null|false", row(rows.get(1)));
		form.close();
	}

	private static String row(DynamicObject row) {
		return row.getString("def_desc") + "|" + row.getString("new_val") + "|" + row.getString("old_val") + "|"
				+ row.getBoolean("def_risk");
	}

	/** Job F2. */
	@Test
	void showruleOpensTheRuleEditorOnTheVersionAndAVersionShowsWhatChanged() {
		Object ver = save("bal_updaterule_ver", "rule", "baltest_inv_r1", "definfo_tag",
				"{\"base_defs\":[{\"def_item\":\"updatetype\",\"new_val\":\"1\",\"old_val\":\"0\",\"def_risk\":true}],"
						+ "\"colmap_defs\":[{\"def_item\":\"qty\",\"new_val\":\"price\"}]}");
		ListView list = Forms.list("bal_updaterule_ver", new QFilter("id", "=", ver));
		list.click("showrule");
		assertEquals("[bal_updaterule_ver list] tip: 请选择一条记录。", last(list));
		list.select(null, 0);
		list.click("showrule");
		assertEquals(ver, FormView.current().getFormShowParameter().getCustomParam("rule_ver_id"));
		FormView.current().close();
		list.close();

		FormView form = Forms.open("bal_updaterule_ver", ver);
		assertEquals("{\"base_def...", form.getModel().getValue("definfo"));
		List<DynamicObject> rows = form.getModel().getDataEntity(true).getDynamicObjectCollection("defentry");
		assertEquals("更新方向|减少|增加|true", row(rows.get(0)));
		assertEquals("余额表字段标识|price|null|false", row(rows.get(1)));
		form.close();
	}

	/** Job G1. */
	@Test
	void aLogShowsTheNumbersOfItsBills() throws Exception {
		long b1 = BalTestApp.bill("G1-1", "2024-03-01");
		long b2 = BalTestApp.bill("G1-2", "2024-03-01");
		Object log = save("bal_balance_log", "billname", BalTestApp.BILL, "op", "audit", "billids_tag", "[" + b1 + "," + b2 + "]");
		FormView form = Forms.open("bal_balance_log", log);
		assertEquals("G1-1,G1-2", form.getModel().getValue("billnos"));
		assertEquals("[" + b1 + "," + b2 + "]", form.getModel().getValue("billids"));
		form.close();
	}

	/** Jobs F3 and I6: the list's operations on a selected balance table. */
	@Test
	void disableEnableAndRebuildFromTheList() {
		ListView list = Forms.list("bal_balanceinfo", new QFilter("number", "=", "baltest_invper"));
		list.select(null, 0);
		list.click("disable");
		assertEquals(Arrays.asList("1"), rows("SELECT fsysstatus FROM t_bal_balanceinfo WHERE fid = 'baltest_invper'"));
		list.click("enable");
		List<String> vers = rows("SELECT fop, fdefinfo_tag FROM t_bal_balance_ver WHERE fbal = 'baltest_invper' ORDER BY fid DESC");
		assertEquals("enable|{\"base_defs\":[{\"def_item\":\"sysstatus\",\"new_val\":\"0\",\"old_val\":\"1\",\"def_risk\":true}],"
				+ "\"dim_defs\":[]}", vers.get(0));
		assertTrue(vers.get(1).startsWith("disable|"));

		DB.execute(DBRoute.of("baltest"), "DROP TABLE t_baltest_invper_tp");
		list.click("rebuildtb");
		assertEquals(Arrays.asList("0"), rows("SELECT COUNT(*) FROM t_baltest_invper_tp"));
		list.close();
	}
}
