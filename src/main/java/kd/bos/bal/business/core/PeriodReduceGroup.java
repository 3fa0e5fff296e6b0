/*
 * Reduces each group of rows to one: a copy of the row whose start period, read as an int from
 * periodCol, is lowest. The output keeps the input row meta unchanged.
 */
package kd.bos.bal.business.core;

import java.util.Iterator;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;

/**
 * Emits, per group, the one row with the smallest start period.
 */
class PeriodReduceGroup extends ReduceGroupFunctionWithCollector {

	private final RowMeta rowMeta;
	private final int periodIdx;

	PeriodReduceGroup(RowMeta rowMeta, String periodCol) {
		this.rowMeta = rowMeta;
		this.periodIdx = rowMeta.getFieldIndex(periodCol);
	}

	@Override
	public void reduce(Iterator<Row> rows, Collector collector) {
		Object[] first = null;
		int firstPeriod = 0;
		while (rows.hasNext()) {
			Row row = rows.next();
			int period = row.getInteger(periodIdx);
			// Strict less-than keeps the earliest-seen row on ties: periods 202403, 202401, 202401
			// keep the second row.
			if (first == null || period < firstPeriod) {
				first = RowUtil.toArray(row);
				firstPeriod = period;
			}
		}
		// An empty group emits nothing.
		if (first != null) {
			collector.collect(first);
		}
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}
}
