/*
 * Drives asynchronous balance updates end to end on the test app. Bills are created and audited
 * through BalTestApp, and the table rows read back by rows are compared as column values joined by
 * "|". hold takes distributed locks under the keys that the notification tasks also take, so an
 * audit leaves its work waiting in the _tp, _aq, _as and _tx tables. Each test then notifies or
 * polls, and waits with MQFactory.awaitIdle. setPolicy changes shared metadata, so every test that
 * calls it sets "A" back in a finally block.
 */
package kd.bos.bal.business.consumer;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static kd.bos.bal.BalTestApp.bill;
import static kd.bos.bal.BalTestApp.op;
import static kd.bos.bal.BalTestApp.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bal.BalTestApp;
import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.business.core.BalManager;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.metadata.balance.BalanceRuleCacheUtils;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.partition.PartitionStrategy;

/** Asynchronous updates: notifications (A4, B1), their publishing tasks (B2 to B4), the consumers (B5, B6) and polling (A5). */
class AsyncUpdateTest {

	/**
	 * Balance ids; lock keys and table names are built from them, e.g. INV + "_baltest_tx" gives
	 * "baltest_inv_baltest_tx".
	 */
	private static final String INV = "baltest_inv";
	private static final String INVPER = "baltest_invper";

	@BeforeAll
	static void loadApp() throws Exception {
		// Static and @BeforeAll, so it runs once and every test shares the loaded app and its
		// database.
		BalTestApp.load();
	}

	@Test
	void asyncAuditsWaitInTheirTablesUntilNotifiedThenReachTheBalances() throws Exception {
		String m = "B-M1";
		// Under these policies the assertions expect INV's audited rows in t_baltest_inv_tp and
		// INVPER's bills in t_baltest_invper_aq.
		setPolicy(INV, "B");
		setPolicy(INVPER, "C");
		try {
			long b1 = bill(m + "-1", "2026-03-05", m, "W1", 10);
			long b2 = bill(m + "-2", "2026-04-02", m, "W1", 4);
			// the notification tasks find their locks taken, as when another node holds them
			try (DLock tx = hold(INV + "_baltest_tx"); DLock aq = hold(INVPER + "_baltest_aq"); DLock as = hold(INVPER + "_baltest_as")) {
				// Both bills are audited in one operation while the locks are held; the locks are
				// released before any notification is sent.
				op("audit", b1, b2);
			}
			// Each bill's pending INV row is expected with its quantity and fsync 0.
			assertEquals(asList(b1 + "|10|0", b2 + "|4|0"), rows("SELECT fbillid, fqty, fsync FROM t_baltest_inv_tp WHERE fbillid IN (?,?) ORDER BY fbillid", b1, b2));
			// The ftxid values are kept so the same transaction rows can be checked again after
			// processing.
			Object[] txs = rows("SELECT ftxid FROM T_BAL_UPDATING WHERE fbillid IN (?,?)", b1, b2).toArray();
			// One "?" per collected id, e.g. two ids give "IN (?,?)".
			String txSql = "SELECT ftxid FROM t_baltest_inv_tx WHERE ftxid IN (" + String.join(",", Collections.nCopies(txs.length, "?")) + ")";
			// one transaction for both bills
			assertEquals(1, rows(txSql, txs).size());
			assertEquals(asList(b1 + "", b2 + ""), rows("SELECT fbillid FROM t_baltest_invper_aq WHERE fbillid IN (?,?) ORDER BY fbillid", b1, b2));
			// The INV balance row already exists with 0, while INVPER has no row yet.
			assertEquals(asList("0"), rows("SELECT fqty FROM t_baltest_inv WHERE fmaterial = ?", m));
			assertEquals(emptyList(), rows("SELECT fqty_bal FROM t_baltest_invper WHERE fmaterial = ?", m));

			BalManager.notifyMQConsumer(asList(new NotifyMsg("baltest", "baltest", INV, 1), new NotifyMsg("baltest", "baltest", INVPER, 3)));
			MQFactory.awaitIdle(60000);

			// 10 + 4 = 14 once both pending rows are applied.
			assertEquals(asList("14"), rows("SELECT fqty FROM t_baltest_inv WHERE fmaterial = ?", m));
			// 202603 takes 10 in and ends at 10; 202604 carries that 10, takes 4 in and ends at
			// 14.
			assertEquals(asList("202603|10|10", "202604|4|14"), rows("SELECT fperiod, fqty_in, fqty_bal FROM t_baltest_invper WHERE fmaterial = ? ORDER BY fperiod", m));
			assertEquals(asList(b1 + "|10|A", b2 + "|4|A"), rows("SELECT fbillid, fqty, fstatus FROM t_baltest_inv_sp WHERE fbillid IN (?,?) ORDER BY fbillid", b1, b2));
			assertEquals(asList(b1 + "|10|A", b2 + "|4|A"), rows("SELECT fbillid, fqty_in, fstatus FROM t_baltest_invper_sp WHERE fbillid IN (?,?) ORDER BY fbillid", b1, b2));
			// No waiting row is left; b1 and b2 are repeated once for each of the four UNION
			// branches.
			assertEquals(emptyList(), rows("SELECT fid FROM t_baltest_inv_tp WHERE fbillid IN (?,?) UNION ALL SELECT fid FROM T_BAL_UPDATING WHERE fbillid IN (?,?)"
					+ " UNION ALL SELECT fid FROM t_baltest_invper_aq WHERE fbillid IN (?,?)"
					+ " UNION ALL SELECT fid FROM t_baltest_invper_as WHERE fbillid IN (?,?)", b1, b2, b1, b2, b1, b2, b1, b2));
			assertEquals(emptyList(), rows(txSql, txs));
		} finally {
			setPolicy(INV, "A");
			setPolicy(INVPER, "A");
		}
	}

	@Test
	void pollingReversesAndClearsExpiredUpdatesWhoseTransactionIsGone() throws Exception {
		long b1 = bill("A5-1", "2026-03-06", "A5-M1", "W1", -3);
		long b2 = bill("A5-2", "2026-03-07", "A5-M1", "W1", -2);
		// Holding both _tx locks keeps the audits' transaction rows, while INV's quantity is still
		// applied at audit time, as the next assertion shows.
		try (DLock tx = hold(INV + "_baltest_tx"); DLock perTx = hold(INVPER + "_baltest_tx")) {
			op("audit", b1);
			op("audit", b2);
		}
		assertEquals(asList("-5"), rows("SELECT fqty FROM t_baltest_inv WHERE fmaterial = 'A5-M1'"));
		// both transactions are lost, as on a node that stopped; b1's update is two hours old
		for (String tb : new String[] {"t_baltest_inv_tx", "t_baltest_invper_tx"}) {
			DB.execute(DBRoute.meta, "DELETE FROM " + tb + " WHERE ftxid IN (SELECT ftxid FROM T_BAL_UPDATING WHERE fbillid IN (?,?))", new Object[] {b1, b2});
		}
		// Only b1's T_BAL_UPDATING rows are moved two hours back, so only b1 counts as expired
		// during polling.
		DB.execute(DBRoute.meta, "UPDATE T_BAL_UPDATING SET fcreatetime = DATEADD('HOUR', -2, fcreatetime) WHERE fbillid = ?", new Object[] {b1});

		// While another holder has the polling lock, pollingAllTxs is expected to return false;
		// once it is released, it returns true.
		try (DLock other = hold("bal_pollingAllTxs")) {
			assertFalse(BalManager.pollingAllTxs());
		}
		assertTrue(BalManager.pollingAllTxs());
		MQFactory.awaitIdle(60000);

		// b1's -3 is reversed: -5 - (-3) = -2.
		assertEquals(asList("-2"), rows("SELECT fqty FROM t_baltest_inv WHERE fmaterial = 'A5-M1'"));
		// b1's pending row is cleared; b2's row stays, with fsync 1.
		assertEquals(asList(b2 + "|-2|1"), rows("SELECT fbillid, fqty, fsync FROM t_baltest_inv_tp WHERE fbillid IN (?,?)", b1, b2));
		assertEquals(asList("0|-2|-2"), rows("SELECT fqty, fqty_in, fqty_bal FROM t_baltest_invper WHERE fmaterial = 'A5-M1'"));
		// b2 keeps its T_BAL_UPDATING rows for both balances because its update has not expired.
		assertEquals(asList(b2 + "|baltest_inv", b2 + "|baltest_invper"), rows("SELECT fbillid, fbal FROM T_BAL_UPDATING WHERE fbillid IN (?,?) ORDER BY fbal", b1, b2));
	}

	@Test
	void blankNotificationsAreIgnoredAndUpdatesOverTheSemaphoreLimitWaitForAFreePermit() throws Exception {
		setPolicy(INV, "B");
		ExecutorService holder = Executors.newSingleThreadExecutor();
		// Per-account semaphore for INV's transaction messages, keyed as account id + "_TxMsg_" +
		// balance id; the test drains it to push updates over the limit.
		BalSemaphore permits = BalMsgUtil.getOrCreate(RequestContext.getOrCreate().getAccountId() + "_TxMsg_" + INV);
		int limit = BalConfig.loadBalConfig(INV).getTxMsgSemaphore();
		try {
			long b = bill("B5L-1", "2026-03-05", "B5L-M1", "W1", 6);
			try (DLock tx = hold(INV + "_baltest_tx"); DLock perTx = hold(INVPER + "_baltest_tx")) {
				op("audit", b);
			}
			String txs = rows("SELECT ftxid FROM T_BAL_UPDATING WHERE fbillid = ?", b).get(0);
			// The count is taken first, so the assertion below checks only the two new log
			// entries.
			int errors = rows("SELECT fid FROM t_bal_error_log WHERE ftips = 'buildNotifyMsg'").size();
			// One notification has an empty db and the other a blank app; each is expected to be
			// logged under buildNotifyMsg, and nothing is processed.
			BalManager.notifyMQConsumer(new NotifyMsg("", "baltest", INV, 1), new NotifyMsg("baltest", " ", INV, 1));
			MQFactory.awaitIdle(60000);
			assertEquals(errors + 2, rows("SELECT fid FROM t_bal_error_log WHERE ftips = 'buildNotifyMsg'").size());
			assertEquals(asList(b + "|0"), rows("SELECT fbillid, fsync FROM t_baltest_inv_tp WHERE fbillid = ?", b));

			// The permits are taken on the single holder thread, and get() waits for that to
			// finish; the same thread later runs the close calls.
			holder.submit(() -> {
				for (int i = 0; i < limit; i++) {
					permits.acquire(limit);
				}
			}).get();
			// over the limit a queued message is published again a few times, then dropped
			JSONObject msg = new JSONObject();
			// A hand-built message naming the db, the transaction id, the balance and the app. It
			// is published straight to bal_queue / bal.tx_update with app-id partitioning, without
			// going through notifyMQConsumer.
			msg.put("db", "baltest");
			msg.put("txs", txs);
			msg.put("bal", INV);
			msg.put("appid", "baltest");
			MessagePublisher pub = MQFactory.get().createPartitionPublisher("bal_queue", "bal.tx_update", PartitionStrategy.APP_ID);
			pub.publish(msg.toJSONString(), "baltest");
			pub.close();
			MQFactory.awaitIdle(60000);
			assertEquals(asList("0"), rows("SELECT fqty FROM t_baltest_inv WHERE fmaterial = 'B5L-M1'"));

			// the service path drops it as well, and the notification task, seeing the row left, notifies again
			System.setProperty("bal.service.type", "direct");
			BalManager.notifyMQConsumer(new NotifyMsg("baltest", "baltest", INV, 1), new NotifyMsg("baltest", "baltest", INVPER, 1));
			// A fixed wait rather than awaitIdle while the permits are still held; the balance
			// must still be 0 afterwards.
			Thread.sleep(1500);
			assertEquals(asList("0"), rows("SELECT fqty FROM t_baltest_inv WHERE fmaterial = 'B5L-M1'"));
			holder.submit(() -> {
				for (int i = 0; i < limit; i++) {
					permits.close();
				}
			}).get();
			MQFactory.awaitIdle(60000);

			// With the permits free, the 6 reaches the balance and the waiting rows are gone.
			assertEquals(asList("6"), rows("SELECT fqty FROM t_baltest_inv WHERE fmaterial = 'B5L-M1'"));
			assertEquals(emptyList(), rows("SELECT fid FROM t_baltest_inv_tp WHERE fbillid = ? UNION ALL SELECT fid FROM T_BAL_UPDATING WHERE fbillid = ?", b, b));
		} finally {
			holder.shutdown();
			System.clearProperty("bal.service.type");
			setPolicy(INV, "A");
		}
	}

	@Test
	void aRecalculationOfBillsHandledMeanwhileByAnotherRequestIsRolledBackWithAWarning() throws Exception {
		// through the service path
		System.setProperty("bal.service.type", "direct");
		// Under policy C, and with its _as lock held, the audited bill stays in t_baltest_inv_as.
		setPolicy(INV, "C");
		try {
			long b = bill("B6-1", "2026-03-05", "B6-M1", "W1", 5);
			try (DLock as = hold(INV + "_baltest_as"); DLock perTx = hold(INVPER + "_baltest_tx")) {
				op("audit", b);
			}
			// Id of the bill's waiting _as row; the warning asserted below names it.
			String id = rows("SELECT fid FROM t_baltest_inv_as WHERE fbillid = ?", b).get(0);
			// The outer transaction stays open while the recalculation runs; its T_BAL_UPDATING
			// row for the bill is not committed.
			try (TXHandle other = TX.requiresNew()) {
				// another request updates the bill, so the recalculation waits after reading the async rows
				DB.execute(DBRoute.meta, "INSERT INTO T_BAL_UPDATING (FID, FBILLID, FRULEID) VALUES (?, ?, ?)", new Object[] {DB.genGlobalLongId(), b, "baltest_inv_r1"});
				BalManager.notifyMQConsumer(new NotifyMsg("baltest", "baltest", INV, 2), new NotifyMsg("baltest", "baltest", INVPER, 1));
				// Polls the session table up to 400 times at 20 ms, about 8 seconds, until some
				// session is executing an insert into T_BAL_UPDATING. The test's own insert has
				// already returned, so that session is the recalculation.
				for (int i = 0; i < 400 && rows("SELECT SESSION_ID FROM INFORMATION_SCHEMA.SESSIONS WHERE EXECUTING_STATEMENT LIKE 'INSERT INTO T_BAL_UPDATING%'").isEmpty(); i++) {
					Thread.sleep(20);
				}
				// and finishes it
				try (TXHandle done = TX.requiresNew()) {
					// Deleted in a nested new transaction, so the row is gone when the
					// recalculation continues.
					DB.execute(DBRoute.meta, "DELETE FROM t_baltest_inv_as WHERE fid = ?", new Object[] {Long.valueOf(id)});
				}
				// Marking the outer transaction for rollback discards its T_BAL_UPDATING row when
				// the handle closes.
				other.markRollback();
			}
			MQFactory.awaitIdle(60000);

			// The warning is logged under ftips warn:checkMsgExist, with parameters ending in
			// errorIds=[id].
			assertEquals(asList("警告信息：单据已在其他请求处理完毕，当前请求不能重复处理，已回滚。"),
					rows("SELECT ferrormsg_tag FROM t_bal_error_log WHERE ftips = 'warn:checkMsgExist' AND fparams_tag LIKE ?", "%errorIds=[" + id + "]"));
			assertEquals(emptyList(), rows("SELECT fqty FROM t_baltest_inv WHERE fmaterial = 'B6-M1' AND fqty <> 0"));
			assertEquals(emptyList(), rows("SELECT fid FROM t_baltest_inv_sp WHERE fbillid = ? UNION ALL SELECT fid FROM t_baltest_inv_tp WHERE fbillid = ?"
					+ " UNION ALL SELECT fid FROM T_BAL_UPDATING WHERE fbillid = ?", b, b, b));
		} finally {
			System.clearProperty("bal.service.type");
			setPolicy(INV, "A");
		}
	}

	/**
	 * Asserts that tryLock succeeded, so a key that is already held fails the test at once;
	 * callers release the lock by closing it in try-with-resources.
	 */
	private static DLock hold(String key) {
		DLock lock = DLock.create(key);
		assertTrue(lock.tryLock());
		return lock;
	}

	/**
	 * Writes fupdatepolicy for the balance's fid, then bumps the balance's version through
	 * BalanceRuleCacheUtils, as the tests do after each direct metadata change.
	 */
	private static void setPolicy(String bal, String policy) {
		DB.execute(DBRoute.meta, "UPDATE t_bal_balanceinfo SET fupdatepolicy = ? WHERE fid = ?", new Object[] {policy, bal});
		BalanceRuleCacheUtils.updateBalVersion(bal);
	}
}
