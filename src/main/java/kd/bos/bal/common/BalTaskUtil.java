/*
 * Supports balance task handling: purging old rows from a task entity in the background, resolving
 * the physical shard tables behind a logical table, and publishing TaskMsg batches either to a
 * message queue or through a direct service call. Publishing records success per message with
 * setPubSuccess.
 */
package kd.bos.bal.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.servicehelper.BalServiceHelper;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.partition.PartitionStrategy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.xdb.XDBConfig;

public class BalTaskUtil {

	public static void clearHistoryTask(final String taskEntity) {
		clearHistoryTask(taskEntity, 15);
	}

	public static void clearHistoryTask(final String taskEntity, final int limitDay) {
		// Retention is clamped to 15..180 days: 7 becomes 15, 400 becomes 180.
		final int day = limitDay < 15 ? 15 : Math.min(limitDay, 180);
		// Runs on the other pool, or inline on the calling thread if that pool rejects it;
		// failures are saved to the error log, not thrown.
		BalPoolUtil.executeByOtherExecutor(() -> {
			try {
				// For 15 days this subtracts 1,296,000,000 ms from now; deletion happens in its
				// own transaction.
				long limit = System.currentTimeMillis() - day * 24 * 3600L * 1000L;
				QFilter fs = new QFilter("createdate", "<", new Date(limit));
				try (TXHandle tx = TX.requiresNew("clearHistoryTask")) {
					DeleteServiceHelper.delete(taskEntity, fs.toArray());
				}
			} catch (Throwable e) {
				BalLogUtil.saveError("BalTaskUtil", "entity=" + taskEntity + " limitDay = " + limitDay,
						"clearHistoryTask", e);
			}
		});
	}

	public static String[] getXdbs(String tb, DBRoute route) {
		try {
			// For a sharded table the table manager is asked, within the route's context, for all
			// physical shard tables; an unsharded table yields just its own name. Any failure is
			// rethrown unchecked.
			return DB.isSharded(tb) ? (String[]) DB.__setupExtContextForUsingXdbTableManager(route, true, () -> {
				return XDBConfig.getTableManager().getShardingTable(tb);
			}) : new String[] { tb };
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	public static void publishTasks(List<TaskMsg> msgs) {
		if (msgs == null || msgs.isEmpty()) {
			return;
		}
		boolean useMQ = BalConfig.isServiceByMQ();
		if (useMQ) {
			publishTaskByMQ(msgs);
		} else {
			publishTaskByService(msgs);
		}
	}

	private static void publishTaskByMQ(List<TaskMsg> msgs) {
		MessagePublisher pub = null;
		try {
			// Partitioned by app id, passed with each publish below.
			pub = MQFactory.get().createPartitionPublisher("bal_queue", "bal.check", PartitionStrategy.APP_ID);
			for (TaskMsg msg : msgs) {
				pub.publish(msg, msg.getAppId());
				// The flag is set after each publish returns; if one throws, earlier messages stay
				// marked, later ones stay unmarked, and the exception propagates after the
				// publisher is closed.
				msg.setPubSuccess(true);
			}
		} finally {
			if (pub != null) {
				pub.close();
			}
		}
	}

	private static void publishTaskByService(List<TaskMsg> msgs) {
		List<TaskMsg> reTryMsgs = new ArrayList<>(8);
		for (TaskMsg msg : msgs) {
			// A result of "1" counts as success; anything else, null included, is retried once
			// after a 3-second pause, and the second result is final.
			Object result = BalServiceHelper.invokeBalService(msg.getAppId(), "mockCheckTaskMsg", msg);
			if ("1".equals(result)) {
				msg.setPubSuccess(true);
			} else {
				reTryMsgs.add(msg);
			}
		}
		if (!reTryMsgs.isEmpty()) {
			trySleep(3000);
			for (TaskMsg msg : reTryMsgs) {
				Object result = BalServiceHelper.invokeBalService(msg.getAppId(), "mockCheckTaskMsg", msg);
				msg.setPubSuccess("1".equals(result));
			}
		}
	}

	private static void trySleep(long time) {
		try {
			// Interruption is swallowed and the retry proceeds early.
			Thread.sleep(time);
		} catch (Exception ignore) {
		}
	}

}
