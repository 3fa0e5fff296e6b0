/*
 * Audits and then unaudits a bill while a hook records what the update arguments report after each
 * balance update: the rule, the operation and the flag, the updated rows with their quantity, and
 * the rows given for the negative check.
 */
package kd.bos.biz.balance.model;

import static java.util.Arrays.asList;
import static kd.bos.bal.BalTestApp.bill;
import static kd.bos.bal.BalTestApp.op;
import static kd.bos.bal.BalTestApp.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bal.BalTestApp;

class BalanceUpdateArgsTest {

	@Test
	void pluginOfTheBalanceTableQueriesTheRowsOfTheCurrentUpdate() throws Exception {
		BalTestApp.load();
		long a = bill("A7-1", "2026-03-05", "A7-M1", "W1", 5, "A7-M2", "W1", 2);
		op("audit", a);
		long b = bill("A7-2", "2026-03-06", "A7-M1", "W1", 3);
		List<String> seen = new ArrayList<>();
		// The hook is static and shared, so the finally block clears it; otherwise later tests
		// would run it too.
		BalTestApp.hook = (event, args) -> {
			if ("afterUpdate".equals(event)) {
				seen.add(args.getRule().getId() + " " + args.getCtx().getOp() + " " + args.isGeneratedSpData());
				seen.addAll(rows(args.getBalUpdatedDataWithBalCol(asList("qty"), asList("material")), "material", "qty"));
				seen.add("negative check " + rows(args.getBalData4NegativeCheck("material", "qty"), "material", "qty"));
			}
		};
		try {
			op("audit", b);
			op("unaudit", b);
		} finally {
			BalTestApp.hook = null;
		}
		// A7-M1 goes from 5 to 8 when b's 3 is audited and back to 5 on unaudit. A7-M2 never
		// appears because only rows touched by the current update are returned. Only the unaudit
		// yields a row for the negative check.
		assertEquals(asList("baltest_inv_r1 audit true", "A7-M1|8", "negative check []",
				"baltest_inv_r1 unaudit true", "A7-M1|5", "negative check [A7-M1|5]"), seen);
	}
}
