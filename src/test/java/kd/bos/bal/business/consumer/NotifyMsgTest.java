/*
 * Checks NotifyMsg.buildNotifyMsg on unsaved bal_occurred_dbs objects built by occurred. The
 * result is compared with a HashSet, so order does not matter, and the two identical db1 rows are
 * expected to give a single message of each kind.
 */
package kd.bos.bal.business.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.bal.BalTestApp;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class NotifyMsgTest {

	/** Type 2 gives a TX message for its db and for the balance's own db, type 1 an AQ and an AS message; others none. */
	@Test
	void notifyMessagesAreBuiltFromOccurredDbs() throws Exception {
		// Loaded in each test rather than once in @BeforeAll.
		BalTestApp.load();
		// The row with type "9" is expected to add nothing.
		DynamicObject[] rows = {occurred("baltest_inv", "db1", "2"), occurred("baltest_inv", "db1", "2"),
				occurred("baltest_invper", "db2", "1"), occurred("baltest_inv", "db3", "9")};
		assertEquals(new HashSet<>(Arrays.asList(new NotifyMsg("db1", "baltest", "baltest_inv", NotifyMsg.NOTIFY_TX),
				new NotifyMsg("baltest", "baltest", "baltest_inv", NotifyMsg.NOTIFY_TX),
				new NotifyMsg("db2", "baltest", "baltest_invper", NotifyMsg.NOTIFY_AQ),
				new NotifyMsg("db2", "baltest", "baltest_invper", NotifyMsg.NOTIFY_AS))), NotifyMsg.buildNotifyMsg(rows));
	}

	/** A balance without metadata is logged to bal_error_log and the messages built so far are returned. */
	@Test
	void anUnknownBalanceIsLoggedAndTheOtherMessagesKept() throws Exception {
		BalTestApp.load();
		DynamicObject[] rows = {occurred("baltest_invper", "db2", "1"), occurred("no_such_bal", "db3", "2")};
		// no_such_bal still yields a TX message for db3, but the expected set holds no second
		// message for it.
		assertEquals(new HashSet<>(Arrays.asList(new NotifyMsg("db2", "baltest", "baltest_invper", NotifyMsg.NOTIFY_AQ),
				new NotifyMsg("db2", "baltest", "baltest_invper", NotifyMsg.NOTIFY_AS),
				new NotifyMsg("db3", "baltest", "no_such_bal", NotifyMsg.NOTIFY_TX))), NotifyMsg.buildNotifyMsg(rows));
		// Exactly one error-log row from NotifyMsg mentions no_such_bal.
		assertEquals(1, QueryServiceHelper.query("bal_error_log", "id", new QFilter("classinfo", "=", "NotifyMsg")
				.and(new QFilter("errormsg_tag", "like", "%no_such_bal%")).toArray()).size());
	}

	private static DynamicObject occurred(String bal, String db, String type) {
		// Not saved; only bal, db, app and type are set.
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bal_occurred_dbs");
		row.set("bal", bal);
		row.set("db", db);
		row.set("app", "baltest");
		row.set("type", type);
		return row;
	}
}
