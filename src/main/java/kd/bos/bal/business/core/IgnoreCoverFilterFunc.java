package kd.bos.bal.business.core;

import java.math.BigDecimal;

import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;

/**
 * Keeps a row only if one of the given quantity columns is non-zero, so rows that only carry
 * cover values are dropped.
 */
class IgnoreCoverFilterFunc extends FilterFunction {

	private final int[] qtyIdxs;

	IgnoreCoverFilterFunc(int[] qtyIdxs) {
		this.qtyIdxs = qtyIdxs;
	}

	@Override
	public boolean test(Row row) {
		for (int idx : qtyIdxs) {
			BigDecimal qty = row.getBigDecimal(idx);
			if (qty != null && qty.compareTo(BigDecimal.ZERO) != 0) {
				return true;
			}
		}
		return false;
	}
}
