/*
 * Checks that balance-update metrics reach the log only when the bizMetrics.enable switch is on.
 * Before each test a java.util.logging handler is attached to the logger named after
 * KafkaBlockingQueue, and it turns every record into text in a shared list. After each test both
 * the global and the tenant system properties are cleared and the handler is removed, so no switch
 * or listener carries over into the next test.
 */
package kd.bos.bal.business.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bal.BalTestApp;
import kd.bos.context.RequestContext;
import kd.bos.logging.logback.kafka.KafkaBlockingQueue;

/** Metrics are read where the log queue hands them on: the log. */
class BalMetricsHandleTest {

	/**
	 * The handler adds to this list and the assertions stream it; a copy-on-write list lets both
	 * happen without locking.
	 */
	private final List<String> logged = new CopyOnWriteArrayList<>();
	private final Logger logger = Logger.getLogger(KafkaBlockingQueue.class.getName());
	/**
	 * The tenant's own switch is the tenant id with "_bizMetrics.enable" appended, set beside the
	 * global property.
	 */
	private final String tenantKey = RequestContext.get().getTenantId() + "_bizMetrics.enable";
	private final Handler handler = new Handler() {
		@Override
		public void publish(LogRecord record) {
			// The record's parameters are filled into its message pattern, so the assertions match
			// the finished text.
			logged.add(MessageFormat.format(record.getMessage(), record.getParameters()));
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};

	@BeforeEach
	void listen() {
		logger.addHandler(handler);
	}

	@AfterEach
	void stopListening() {
		System.clearProperty("bizMetrics.enable");
		System.clearProperty(tenantKey);
		logger.removeHandler(handler);
	}

	@Test
	void balanceUpdateEmitsMetricsWhenEnabled() throws Exception {
		BalTestApp.load();
		long bill = BalTestApp.bill("MET-1", "2024-03-05", "MET1", "W1", 5);
		// The switch is set only after the bill is made, so the expected records come from the
		// audit's balance update.
		System.setProperty("bizMetrics.enable", "true");
		BalTestApp.op("audit", bill);
		// The logged list is passed as the failure message so that a mismatch shows every captured
		// record.
		assertTrue(logged.stream().anyMatch(m -> m.startsWith("local-bizlog: ") && m.contains("\"fnumber\":\"bal_update\"")
				&& m.contains("\"bizType\":\"INSERT_SPDATA\"") && m.contains("\"form\":\"baltest_bill\"")), logged.toString());
		assertTrue(logged.stream().anyMatch(m -> m.contains("\"bizType\":\"UPDATE_BAL\"")), logged.toString());
	}

	/** Only "true" enables, and a tenant's own setting wins over the global one. */
	@Test
	void nothingIsEmittedUnlessEnabled() {
		BalMetricsHandle.recordMsg(new BalStep1Metrics());
		System.setProperty("bizMetrics.enable", "TRUE");
		BalMetricsHandle.recordMsg(new BalStep1Metrics());
		System.setProperty("bizMetrics.enable", "true");
		System.setProperty(tenantKey, "false");
		BalMetricsHandle.recordMsg(new BalStep1Metrics());
		// All three calls above log nothing: with no switch set, with "TRUE" in capitals, and with
		// the global switch on but the tenant's switch off.
		assertEquals(0, logged.size());
		System.setProperty(tenantKey, "true");
		BalMetricsHandle.recordMsg(new BalStep1Metrics());
		// Turning the tenant's switch on gives exactly one record from one call.
		assertEquals(1, logged.size());
	}
}
