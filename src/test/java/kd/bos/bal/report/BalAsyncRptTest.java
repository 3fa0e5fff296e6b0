/*
 * Tests two reports on balance updates that are left waiting. While the test holds a publish lock,
 * audited bills stay in a balance's async or transaction tables, and each report must list them.
 * setPolicy changes a balance's update policy in storage and bumps its version. In finally, each
 * test releases its lock, clears or applies what was left waiting, and puts the policy back to A.
 * Report rows are flattened into pipe-joined strings by BalTestApp.rows for comparison.
 */
package kd.bos.bal.report;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static kd.bos.bal.BalTestApp.BILL;
import static kd.bos.bal.BalTestApp.bill;
import static kd.bos.bal.BalTestApp.op;
import static kd.bos.bal.BalTestApp.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bal.BalTestApp;
import kd.bos.bal.business.consumer.NotifyMsg;
import kd.bos.bal.business.core.BalManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.metadata.balance.BalanceRuleCacheUtils;
import kd.bos.mq.MQFactory;

/**
 * Updates wait while the test holds the lock under which the module publishes a balance's
 * waiting rows of a db (balance_db_as, _aq, _tx), as when another node is publishing them.
 */
class BalAsyncRptTest {

	@BeforeAll
	static void loadApp() throws Exception {
		BalTestApp.load();
	}

	@Test
	void allAsyncBillReportListsTheBillsWaitingInTheAsyncInfoTables() throws Throwable {
		long b1 = bill("H1-1", "2026-03-05", "H1-M1", "W1", 2);
		long b2 = bill("H1-2", "2026-03-06", "H1-M1", "W1", 3);
		// Lock names join the balance, the db key and a table suffix. Holding them keeps the
		// module from publishing that table.
		DLock asLock = DLock.create("baltest_inv_baltest_as");
		DLock aqLock = DLock.create("baltest_inv_baltest_aq");
		// Under policy C, audited bills of baltest_inv pass through _aq and then _as.
		setPolicy("baltest_inv", "C");
		try {
			assertTrue(asLock.tryLock());
			// moved on from _aq to _as, where it waits
			op("audit", b1);
			// With _aq also locked, b2 stays in _aq.
			assertTrue(aqLock.tryLock());
			op("audit", b2);

			// tbstatus 1 marks the bill in _as and 2 the bill in _aq. With no filters, both are
			// listed, b1 first.
			assertEquals(asList(b1 + "|audit|baltest|1", b2 + "|audit|baltest|2"), billRpt(null, null, null, null));
			// All filters apply together: db key, bill entity, op and status 1 keep only b1. The
			// unknown key "other" in the list does no harm.
			assertEquals(asList(b1 + "|audit|baltest|1"), billRpt(new String[] {"baltest", "other"}, BILL, "audit", "1"));
			assertEquals(asList(b2 + "|audit|baltest|2"), billRpt(null, null, null, "2"));
			// A bill filter containing a quote matches nothing and still returns an empty list.
			assertEquals(emptyList(), billRpt(null, "x'y", null, null));
		} finally {
			asLock.close();
			aqLock.close();
			// Rows still held in _as and _aq are deleted directly, because they were never
			// published.
			DB.execute(DBRoute.meta, "DELETE FROM t_baltest_inv_as WHERE fbillid IN (?,?)", new Object[] {b1, b2});
			DB.execute(DBRoute.meta, "DELETE FROM t_baltest_inv_aq WHERE fbillid IN (?,?)", new Object[] {b1, b2});
			setPolicy("baltest_inv", "A");
		}
	}

	@Test
	void partAsyncTxReportListsTheTransactionsWaitingToBeApplied() throws Throwable {
		long b = bill("H2-1", "2026-03-05", "H2-M1", "W1", 4);
		DLock txLock = DLock.create("baltest_invper_baltest_tx");
		// Under policy B with _tx locked, the bill's movement records wait in _tp.
		setPolicy("baltest_invper", "B");
		try {
			assertTrue(txLock.tryLock());
			op("audit", b);

			// the transaction's id marks the bill's movement records waiting in _tp
			List<String> waiting = rows("SELECT DISTINCT fupdatetime, 'baltest_invper' bal, 'baltest' dbkey FROM t_baltest_invper_tp WHERE fbillid = ?", b);
			assertEquals(1, waiting.size());
			// The report's txid equals the fupdatetime shared by the bill's waiting records.
			assertEquals(waiting, txRpt("baltest_invper", null));
			assertEquals(waiting, txRpt("baltest_invper", new String[] {"baltest", "other"}));
		} finally {
			txLock.close();
			// After unlocking, a tx notification makes the consumer apply the waiting transaction.
			// The wait lets it finish before the policy is reset.
			BalManager.notifyMQConsumer(new NotifyMsg("baltest", "baltest", "baltest_invper", NotifyMsg.NOTIFY_TX));
			MQFactory.awaitIdle(60000);
			setPolicy("baltest_invper", "A");
		}
		// The held quantity 4 reaches the balance once the transaction is applied.
		assertEquals(asList("4"), rows("SELECT fqty_in FROM t_baltest_invper WHERE fmaterial = 'H2-M1'"));
	}

	/**
	 * A null argument leaves that filter unset. The param object travels in the custom params
	 * under its class name.
	 */
	private static List<String> billRpt(String[] dbKeys, String bill, String op, String tbStatus) throws Throwable {
		BalAllAsyncBillRptParam param = new BalAllAsyncBillRptParam();
		param.setBal("baltest_inv");
		param.setDbKeys(dbKeys);
		param.setBill(bill);
		param.setOp(op);
		param.setTbStatus(tbStatus);
		ReportQueryParam rqp = new ReportQueryParam();
		rqp.getCustomParam().put(BalAllAsyncBillRptParam.class.getName(), param);
		return rows(new BalAllAsyncBillRpt().query(rqp, null), "billid", "op", "dbkey", "tbstatus");
	}

	/**
	 * Same scheme as billRpt: the param is put under its class name, and rows are read as txid,
	 * bal and dbkey.
	 */
	private static List<String> txRpt(String bal, String[] dbKeys) throws Throwable {
		BalPartAsyncTxRptParam param = new BalPartAsyncTxRptParam();
		param.setBal(bal);
		param.setDbKeys(dbKeys);
		ReportQueryParam rqp = new ReportQueryParam();
		rqp.getCustomParam().put(BalPartAsyncTxRptParam.class.getName(), param);
		return rows(new BalPartAsyncTxRpt().query(rqp, null), "txid", "bal", "dbkey");
	}

	private static void setPolicy(String bal, String policy) {
		DB.execute(DBRoute.meta, "UPDATE t_bal_balanceinfo SET fupdatepolicy = ? WHERE fid = ?", new Object[] {policy, bal});
		BalanceRuleCacheUtils.updateBalVersion(bal);
	}
}
