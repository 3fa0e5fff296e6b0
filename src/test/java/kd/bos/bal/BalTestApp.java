package kd.bos.bal;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.business.core.BalManager;
import kd.bos.bal.mservice.BalSpTbUpgrade;
import kd.bos.biz.balance.model.BalUpdateParam;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.IBalanceUpdatePlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.metadata.balance.BalanceRuleCacheUtils;
import kd.bos.metadata.balance.BalanceUpdateRuleTemplate;
import kd.bos.metadata.balance.BalanceUpdateRuleWriter;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The sample application of src/test/resources (its entities are on the class path's metadata
 * folder), set up once per JVM, with {@link Plugin}
 * configured on baltest_inv; bills of baltest_bill and their operations run like the host does.
 */
public final class BalTestApp {

	public static final String BILL = "baltest_bill";
	/** Called by {@link Plugin} with the event name; null outside the tests that set it. */
	public static volatile BiConsumer<String, BalanceUpdateArgs> hook;
	private static boolean loaded;

	public static class Plugin implements IBalanceUpdatePlugin {
		@Override
		public void beforeUpdate(BalanceUpdateArgs args) {
			call("beforeUpdate", args);
		}

		@Override
		public void beforeRollback(BalanceUpdateArgs args) {
			call("beforeRollback", args);
		}

		@Override
		public void beforeJoinUpdate(BalanceUpdateArgs args) {
			call("beforeJoinUpdate", args);
		}

		@Override
		public void afterUpdate(BalanceUpdateArgs args) {
			call("afterUpdate", args);
		}

		private static void call(String event, BalanceUpdateArgs args) {
			BiConsumer<String, BalanceUpdateArgs> h = hook;
			if (h != null) {
				h.accept(event, args);
			}
		}
	}

	public static synchronized void load() throws Exception {
		if (loaded) {
			return;
		}
		new BalSpTbUpgrade().afterExecuteSqlWithResult("1", "1", "meta", "");
		for (File file : new File("src/test/resources/rules").listFiles()) {
			saveRule(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		}
		DynamicObject inv = BusinessDataServiceHelper.loadSingle("baltest_inv", "bal_balanceinfo");
		if (inv.getDynamicObjectCollection("pluginentry").isEmpty()) {
			inv.getDynamicObjectCollection("pluginentry").addNew().set("plugin", Plugin.class.getName());
			SaveServiceHelper.save(new DynamicObject[] {inv});
		}
		BalanceRuleCacheUtils.updateBalVersion("baltest_inv");
		loaded = true;
	}

	public static void saveRule(String json) {
		BalanceUpdateRuleWriter.save(new BalanceUpdateRuleTemplate().getMetadata(json, null));
	}

	/** A saved bill; entries are given as material, warehouse, quantity triples. */
	public static long bill(String billNo, String bizDate, Object... entries) throws Exception {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
		bill.set("billno", billNo);
		bill.set("billstatus", "C");
		bill.set("bizdate", new SimpleDateFormat("yyyy-MM-dd").parse(bizDate));
		for (int i = 0; i < entries.length; i += 3) {
			DynamicObject entry = bill.getDynamicObjectCollection("entry").addNew();
			entry.set("material", entries[i]);
			entry.set("warehouse", entries[i + 1]);
			entry.set("qty", new BigDecimal(entries[i + 2].toString()));
			entry.set("price", BigDecimal.ONE);
		}
		SaveServiceHelper.save(new DynamicObject[] {bill});
		return (Long) bill.getPkValue();
	}

	/**
	 * Runs a bill operation whose balance update joins a transaction that commits, or rolls back
	 * when the update throws (or when rollBack is set), then waits for the asynchronous work.
	 */
	public static void op(String op, boolean rollBack, Long... billIds) throws Exception {
		BalUpdateParam param = new BalUpdateParam(BILL, op, new LinkedHashSet<Object>(Arrays.asList(billIds)));
		param.setOpAlias(op);
		try (TXHandle tx = TX.required()) {
			try {
				BalManager.doUpdate(param);
				if (rollBack) {
					tx.markRollback();
				}
			} catch (RuntimeException e) {
				tx.markRollback();
				throw e;
			}
		} finally {
			MQFactory.awaitIdle(60000);
		}
	}

	public static void op(String op, Long... billIds) throws Exception {
		op(op, false, billIds);
	}

	/** Rows of a query as "v1|v2|..." with numbers written plainly. */
	public static List<String> rows(String sql, Object... params) {
		return rows(DB.queryDataSet("BalTestApp", DBRoute.meta, sql, params));
	}

	public static List<String> rows(DataSet data, String... cols) {
		List<String> rows = new ArrayList<>();
		try (DataSet ds = data) {
			String[] names = cols.length > 0 ? cols : ds.getRowMeta().getFieldNames();
			for (Row row : ds) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < names.length; i++) {
					Object v = row.get(names[i]);
					sb.append(i > 0 ? "|" : "").append(v instanceof BigDecimal
							? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v));
				}
				rows.add(sb.toString());
			}
		}
		return rows;
	}
}
