/*
 * Drives the balance list and the bill list and form through their buttons, then checks the
 * snapshot rows that each opens. The test app is loaded once for the whole class. One test stores
 * a split point between two bills' dates, so the earlier balance period shows as carried forward,
 * and then opens the snapshot of the later row. The other test queries snapshots for selected
 * bills and for one chosen entry of an open bill. It also checks that selecting too many bills is
 * refused.
 */
package kd.bos.biz.balance.op;

import static kd.bos.bal.BalTestApp.bill;
import static kd.bos.bal.BalTestApp.op;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bal.BalTestApp;
import kd.bos.bal.Forms;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.bos.id.IDGenner;
import kd.bos.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BalanceOpScreensTest {

	@BeforeAll
	static void loadApp() throws Exception {
		BalTestApp.load();
	}

	/**
	 * Flattens the spentry rows of the given form into "billno|vals" strings, the shape the
	 * assertions compare against.
	 */
	private static List<String> spRows(FormView view) {
		return view.getModel().getDataEntity(true).getDynamicObjectCollection("spentry").stream()
				.map(r -> r.getString("billno") + "|" + r.getString("vals")).collect(Collectors.toList());
	}

	/** Job J1. */
	@Test
	void balanceListShowsCarriedForwardPeriodsAndTheSnapshotOfARow() throws Exception {
		// Two bills for one material in consecutive periods give two balance rows: 10 in the
		// first, then an opening of 10 plus 5 in the second.
		op("audit", bill("J1-1", "2024-03-05", "J1M", "W1", 10), bill("J1-2", "2024-04-20", "J1M", "W1", 5));
		DynamicObject point = BusinessDataServiceHelper.newDynamicObject("bal_spdata_split_point");
		point.set("bal", "baltest_invper");
		point.set("spdatatype", "2");
		// The split point is the smallest ID of a day that falls between the two bills. As a
		// result, only the earlier period's row shows the carried-forward status.
		point.set("idpoint", new IDGenner(1, 1).getIDRangeOfDay(new SimpleDateFormat("yyyy-MM-dd").parse("2024-04-15")).getMinId());
		SaveServiceHelper.save(new DynamicObject[] {point});
		try {
			ListView list = Forms.list("baltest_invper", new QFilter("material", "=", "J1M"));
			list.show();
			assertEquals(Arrays.asList("[baltest_invper list] shows # | Material | Warehouse | Period | End period | Opening | In | Out"
					+ " | Closing | 快照状态",
					"  1 | J1M | W1 | 202403 | 202404 | 0 | 10 | 0 | 10 | 快照已结转",
					"  2 | J1M | W1 | 202404 | 999999 | 10 | 5 | 0 | 15 | "),
					Arrays.asList(list.getShown().get(1).split("\n")));
			// With nothing selected, showdetail only shows a tip and opens no form.
			list.click("showdetail");
			assertEquals("[baltest_invper list] tip: 必须选择一条记录。", list.getShown().get(2));
			// Index 1 is the second, open-ended row, whose snapshot holds only J1-2's 5 inbound.
			list.select(null, 1);
			list.click("showdetail");
			assertEquals(Arrays.asList("J1-2|fperiod=202404 fqty=0 fqty_in=5 fqty_out=0"), spRows(FormView.current()));
			FormView.current().close();
			list.close();
		} finally {
			// The split point is deleted even when an assertion fails, so it cannot affect later
			// tests.
			DeleteServiceHelper.delete("bal_spdata_split_point", new QFilter("id", "=", point.getPkValue()).toArray());
		}
	}

	/** Job K1. */
	@Test
	void snapshotQueryOnSelectedBillsOrOnEntriesOfABill() throws Exception {
		long b1 = bill("K1-1", "2024-03-05", "K1M", "W1", 10, "K1N", "W1", 4);
		op("audit", b1, bill("K1-2", "2024-03-06", "K1M", "W1", 5));
		ListView list = Forms.list(BalTestApp.BILL, new QFilter("billno", "in", Arrays.asList("K1-1", "K1-2")));
		// Both bills are selected, and the query returns one snapshot row per entry: three rows,
		// since K1-1 has two entries.
		list.select(null, 0, 1);
		list.click("snapquery");
		assertEquals(Arrays.asList("K1-1|fqty=10 flastprice=1", "K1-1|fqty=4 flastprice=1", "K1-2|fqty=5 flastprice=1"),
				spRows(FormView.current()));
		FormView.current().close();
		list.close();

		FormView form = Forms.open(BalTestApp.BILL, b1);
		// With entry index 1 selected, the query covers only that entry, K1N's 4.
		form.select("entry", 1);
		form.invokeOperation("snapquery");
		assertEquals(Arrays.asList("K1-1|fqty=4 flastprice=1"), spRows(FormView.current()));
		FormView.current().close();
		form.close();

		// Inserts 101 bare bill rows directly into the table, one more than the 100-bill limit the
		// query enforces.
		DB.execute(DBRoute.of("baltest"), "INSERT INTO t_baltest_bill (fid, fbillno) SELECT X, CONCAT('K1X', X) FROM SYSTEM_RANGE(1, 101)");
		try {
			ListView many = Forms.list(BalTestApp.BILL, new QFilter("billno", "like", "K1X%"));
			many.select(null, IntStream.range(0, 101).toArray());
			assertEquals("最大选择100单。", assertThrows(KDBizException.class, () -> many.click("snapquery")).getMessage());
			many.close();
		} finally {
			// Removes the inserted rows even if the assertion throws.
			DB.execute(DBRoute.of("baltest"), "DELETE FROM t_baltest_bill WHERE fbillno LIKE 'K1X%'");
		}
	}
}
