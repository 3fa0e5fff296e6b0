package kd.bos.bal.business.core;

import java.math.BigDecimal;
import java.util.Collection;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;

/**
 * Replaces null with zero in the given quantity columns. An entry may be a select expression such
 * as "fqty_sp qty"; the text after its last blank names the column. Unknown columns are skipped.
 */
class HandleNullMapFunc extends MapFunction {

	private final RowMeta rowMeta;
	private final int[] idxs;

	HandleNullMapFunc(RowMeta rowMeta, Collection<String> cols) {
		this.rowMeta = rowMeta;
		this.idxs = cols.stream().map(col -> col.trim().substring(col.trim().lastIndexOf(' ') + 1))
				.mapToInt(col -> rowMeta.getFieldIndex(col, false)).filter(idx -> idx >= 0).toArray();
	}

	@Override
	public Object[] map(Row row) {
		Object[] result = RowUtil.toArray(row);
		for (int idx : idxs) {
			if (result[idx] == null) {
				result[idx] = BigDecimal.ZERO;
			}
		}
		return result;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}
}
