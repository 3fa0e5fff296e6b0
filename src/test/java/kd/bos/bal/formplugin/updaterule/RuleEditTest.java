/*
 * Tests the update rule editor in three ways. A rule built and saved on the form must drive real
 * balance updates and reopen with the same values. Wrong picks must raise the module's messages.
 * Versions, other developers' rules and production mode must refuse to save. A picker is simulated
 * by clicking a field and closing the form it opens with a value. Each test opens the editor
 * through a FormShowParameter, passing ruleid or rule_ver_id as a custom parameter when it reopens
 * a saved rule or version.
 */
package kd.bos.bal.formplugin.updaterule;

import static java.util.Arrays.asList;
import static kd.bos.bal.BalTestApp.bill;
import static kd.bos.bal.BalTestApp.op;
import static kd.bos.bal.BalTestApp.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bal.BalTestApp;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.metadata.balance.BalanceRuleCacheUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

class RuleEditTest {
	private static final String FORM = "bal_balanceupdateruleedit";

	@BeforeAll
	static void loadApp() throws Exception {
		BalTestApp.load();
	}

	/**
	 * With a null param, the editor opens empty. Otherwise the given custom parameter selects a
	 * saved rule or a rule version.
	 */
	private static FormView open(String param, Object value) {
		FormShowParameter show = new FormShowParameter();
		show.setFormId(FORM);
		if (param != null) {
			show.setCustomParam(param, value);
		}
		return FormView.show(show);
	}

	/** The user picks on the form, and the host's form it opens hands back its value. */
	private static void pick(FormView view, String key, String value) {
		view.click(key);
		FormView.current().close(value);
	}

	/**
	 * Returns true when any recorded line of the view contains the text.
	 */
	private static boolean shown(FormView view, String text) {
		return view.getShown().stream().anyMatch(line -> line.contains(text));
	}

	@Test
	void aRuleMadeOnTheFormDrivesTheEngineAndReopensAsSaved() throws Exception {
		FormView view = open(null, null);
		IDataModel model = view.getModel();
		model.setValue("bal", "baltest_invper");
		model.setValue("bill", "baltest_bill");
		model.setValue("update", "audit");
		model.setValue("rollback", "unaudit");
		// Picking material fills dimbillcol on row 0 of dimentry. Row 1 is then selected and set
		// to value type 6 for an expression-valued dimension.
		pick(view, "dimbillcolname", "material");
		view.select("dimentry", 1);
		model.setValue("dimvaltype", "6", 1);
		view.click("dimexpr");
		// The expression editor receives the bill's fields as tree nodes, bizdate among them.
		assertTrue(((String) FormView.current().getFormShowParameter().getCustomParam("treenodes")).contains("bizdate"));
		// Hands back the constant expression "W0", so row 1 puts every update under warehouse W0.
		FormView.current().close("{\"expression\":\"\\\"W0\\\"\",\"exprDesc\":\"\\\"W0\\\"\"}");
		view.select("occentry", 0);
		pick(view, "occbillcolname", "qty");
		// Period policy 1 with bizdate as the date field. The data filter keeps only bills dated
		// on or after 2024-03-01.
		model.setValue("periodpolicy", "1");
		pick(view, "bizdatefieldname", "bizdate");
		pick(view, "datafilter", "{\"exprDesc\":\"Date >= 2024-03-01\",\"filterCondition\":{\"filterRow\":"
				+ "[{\"fieldName\":\"bizdate\",\"compareType\":\">=\",\"value\":[\"2024-03-01\"]}]}}");
		view.click("save");
		view.close();
		// The id is read from the model after close, because save assigned it.
		String ruleId = (String) model.getValue("id");
		try {
			long b1 = bill("E2-1", "2024-03-05", "E2-M1", "W1", 10);
			long b0 = bill("E2-0", "2024-02-10", "E2-M1", "W1", 7);
			// Of the two audited bills, only E2-1, dated 2024-03-05, passes the filter. It lands
			// in period 202403 under W0 with qty_in 10. E2-0, dated in February, leaves no row.
			op("audit", b1, b0);
			assertEquals(asList("E2-M1|202403|10"),
					rows("SELECT fmaterial, fperiod, fqty_in FROM t_baltest_invper WHERE fwarehouse = 'W0' AND fmaterial LIKE 'E2-%'"));

			FormView again = open("ruleid", ruleId);
			IDataModel saved = again.getModel();
			// Reopening by ruleid must restore each field, and the occurrence row is expected to
			// have column type IN.
			assertEquals(asList("baltest_invper", "audit", "bizdate", "Date >= 2024-03-01", "material", "\"W0\"", "qty", "IN"),
					asList(again.getModel().getDataEntity().getString("bal"), saved.getValue("update"), saved.getValue("bizdatefield"),
							saved.getValue("datafilter"), saved.getValue("dimbillcol", 0), saved.getValue("dimexpr", 1),
							saved.getValue("occbillcol", 0), saved.getValue("occcoltype", 0)));
			// A saved rule's bal, bill and update type are disabled, but the form is not switched
			// to a read-only status.
			assertTrue(shown(again, "disables bal, bill, updatetype") && !shown(again, "setFormStatus"));
			again.close();
		} finally {
			DeleteServiceHelper.delete("bal_updaterule", new QFilter("id", "=", ruleId).toArray());
			// Deletes the rule and bumps the balance version of baltest_invper, as these tests do
			// after changing a balance's rules or settings directly.
			BalanceRuleCacheUtils.updateBalVersion("baltest_invper");
		}
	}

	@Test
	void harmlessMistakesShowTheModulesMessagesAndUnsavedChangesAreAskedAbout() {
		FormView view = open(null, null);
		IDataModel model = view.getModel();
		// Picking a bill main column before any bill is chosen throws KDBizException with the
		// module's message.
		assertEquals("先选择来源单据。", assertThrows(KDBizException.class, () -> view.click("billmaincolname")).getMessage());
		model.setValue("bal", "baltest_invper");
		model.setValue("bill", "baltest_bill");
		// Without period policy 2, yearfieldname also throws.
		assertThrows(KDBizException.class, () -> view.click("yearfieldname"));
		model.setValue("periodpolicy", "2");
		pick(view, "periodfieldname", "bizdate");
		// With policy 2 and bizdate picked as the period field, yearfieldname fails with the
		// period-field message instead.
		assertEquals("期间字段必须是基础资料类型字段。", assertThrows(KDBizException.class, () -> view.click("yearfieldname")).getMessage());

		// Picking qty again on a second selected row is refused with a tip, so only one row
		// remains.
		pick(view, "sortcolname", "qty");
		view.select("sortentry", 1);
		pick(view, "sortcolname", "qty");
		assertEquals(1, model.getEntryRowCount("sortentry"));
		assertTrue(shown(view, "tip: 已在排序列表中。"));
		// A filter that carries an expression but no filterCondition is refused with a tip, and
		// datafilter stays null.
		pick(view, "datafilter", "{\"expression\":\"qty > 0\",\"exprDesc\":\"qty > 0\"}");
		assertTrue(shown(view, "tip: 高级过滤条件暂不支持") && model.getValue("datafilter") == null);

		// Closing with unsaved changes asks first. Cancel keeps the form current, and Yes on the
		// second close lets it go.
		view.close();
		assertTrue(shown(view, "asks: 检测到您有更改内容") && FormView.current() == view);
		view.answer(MessageBoxResult.Cancel);
		assertTrue(FormView.current() == view);
		view.close();
		view.answer(MessageBoxResult.Yes);
		assertTrue(FormView.current() != view);
	}

	@Test
	void versionsAndOtherDevelopersRulesAreReadOnlyAndProductionRefusesSave() {
		// Takes the latest version of the sample rule and keeps the version count from before, to
		// prove that save adds no version.
		String verId = rows("SELECT MAX(fid) FROM t_bal_updaterule_ver WHERE frule = 'baltest_inv_r1'").get(0);
		List<String> before = rows("SELECT COUNT(*) FROM t_bal_updaterule_ver");
		FormView ver = open("rule_ver_id", Long.valueOf(verId));
		ver.click("save");
		assertTrue(shown(ver, "client action setFormStatus VIEW") && shown(ver, "tip: 历史规则只能查看，不能保存。"));
		assertEquals(before, rows("SELECT COUNT(*) FROM t_bal_updaterule_ver"));
		ver.close();
		// No version has id 1, so the form gives a tip naming that id.
		FormView none = open("rule_ver_id", 1L);
		assertTrue(shown(none, "tip: id = 1的历史规则不存在。"));
		none.close();

		// The sample rule counts as another developer's rule here, so the form shows lbisv and
		// switches to VIEW status.
		FormView other = open("ruleid", "baltest_inv_r1");
		assertTrue(shown(other, "shows lbisv") && shown(other, "client action setFormStatus VIEW"));
		other.close();

		// The bal.productEnv system property puts the editor in production mode, where save gives
		// a tip. The property is cleared in finally so other tests run outside that mode.
		System.setProperty("bal.productEnv", "true");
		try {
			FormView view = open(null, null);
			view.click("save");
			assertTrue(shown(view, "tip: 生产环境不能直接调整配置"));
			view.close();
		} finally {
			System.clearProperty("bal.productEnv");
		}
	}
}
