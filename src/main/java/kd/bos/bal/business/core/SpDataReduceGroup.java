/*
 * Folds each group of snapshot rows into a single output row in one pass. The first row serves as
 * the template. While iterating, quantities are summed, each id is appended to one of two comma
 * lists, and the cover values of the latest cover row are kept. After the loop these are written
 * into the template, and the result meta declares the quantity columns BigDecimal and the
 * cover-flag columns Integer.
 */
package kd.bos.bal.business.core;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.biz.balance.model.BalanceTB;

/**
 * Sums the temporary snapshot rows of one key (and period) into one row. Ids of new records
 * (movetype "1") go to ids_move, ids of reversal records to ids_del. A cover column takes the value
 * of the latest row with cover flag "1" (highest updatetime, then id), and its parseCoverFlag field
 * becomes 1; otherwise the flag is 0. The balance name is not needed here.
 */
class SpDataReduceGroup extends ReduceGroupFunctionWithCollector {

	private final RowMeta rowMeta;
	private final int[] qtyIdxs;
	private final int[] coverIdxs;
	private final int[] coverFlagIdxs;
	private final int idIdx;
	private final int updateTimeIdx;
	private final int moveTypeIdx;
	private final int coverFlagIdx;
	private final int idsMoveIdx;
	private final int idsDelIdx;

	SpDataReduceGroup(RowMeta rowMeta, Collection<String> coverCols, Collection<String> qtyCols, String balName) {
		this.qtyIdxs = qtyCols.stream().mapToInt(rowMeta::getFieldIndex).toArray();
		this.coverIdxs = coverCols.stream().mapToInt(rowMeta::getFieldIndex).toArray();
		// For each cover column, the index of the flag column named by BalanceTB.parseCoverFlag;
		// coverIdxs and coverFlagIdxs are parallel.
		this.coverFlagIdxs = coverCols.stream().mapToInt(col -> rowMeta.getFieldIndex(BalanceTB.parseCoverFlag(col))).toArray();
		this.idIdx = rowMeta.getFieldIndex("id");
		this.updateTimeIdx = rowMeta.getFieldIndex("updatetime");
		this.moveTypeIdx = rowMeta.getFieldIndex("movetype");
		this.coverFlagIdx = rowMeta.getFieldIndex("coverflag");
		this.idsMoveIdx = rowMeta.getFieldIndex(BalEngineUtil.IDS_MOVE);
		this.idsDelIdx = rowMeta.getFieldIndex(BalEngineUtil.IDS_DEL);
		Field[] fields = rowMeta.getFields();
		for (int idx : qtyIdxs) {
			fields[idx] = new Field(fields[idx].getName(), DataType.BigDecimalType);
		}
		for (int idx : coverFlagIdxs) {
			fields[idx] = new Field(fields[idx].getName(), DataType.IntegerType);
		}
		this.rowMeta = new RowMeta(fields);
	}

	@Override
	public void reduce(Iterator<Row> rows, Collector collector) {
		Object[] result = null;
		BigDecimal[] qtys = new BigDecimal[qtyIdxs.length];
		Arrays.fill(qtys, BigDecimal.ZERO);
		StringBuilder idsMove = new StringBuilder();
		StringBuilder idsDel = new StringBuilder();
		Object[] covers = null;
		long coverTime = 0L;
		long coverId = 0L;
		while (rows.hasNext()) {
			Row row = rows.next();
			if (result == null) {
				// Columns that are neither summed nor covered keep the first row's values.
				result = RowUtil.toArray(row);
			}
			for (int i = 0; i < qtyIdxs.length; i++) {
				BigDecimal qty = row.getBigDecimal(qtyIdxs[i]);
				// Sums start at zero and skip nulls, so a group whose quantities are all null
				// gives 0.
				qtys[i] = qty == null ? qtys[i] : qtys[i].add(qty);
			}
			long id = row.getLong(idIdx);
			// Any movetype other than "1", null included, counts as a reversal: ids 11 (movetype
			// "1"), 12 and 13 give ids_move "11" and ids_del "12,13".
			StringBuilder ids = "1".equals(row.getString(moveTypeIdx)) ? idsMove : idsDel;
			ids.append(ids.length() == 0 ? "" : ",").append(id);
			if ("1".equals(row.getString(coverFlagIdx))) {
				long time = row.getLong(updateTimeIdx);
				// Rows (updatetime 100, id 7), (100, 9) and (90, 20) keep the cover values of id
				// 9: the later time wins, then the larger id.
				if (covers == null || time > coverTime || time == coverTime && id > coverId) {
					covers = new Object[coverIdxs.length];
					for (int i = 0; i < coverIdxs.length; i++) {
						covers[i] = row.get(coverIdxs[i]);
					}
					coverTime = time;
					coverId = id;
				}
			}
		}
		// An empty group emits nothing.
		if (result == null) {
			return;
		}
		for (int i = 0; i < qtyIdxs.length; i++) {
			result[qtyIdxs[i]] = qtys[i];
		}
		for (int i = 0; i < coverIdxs.length; i++) {
			if (covers != null) {
				result[coverIdxs[i]] = covers[i];
			}
			// The flags of all cover columns move together: all are 1 when any cover row was seen
			// and all are 0 otherwise. In the second case the cover columns keep the first row's
			// values.
			result[coverFlagIdxs[i]] = covers == null ? 0 : 1;
		}
		result[idsMoveIdx] = idsMove.toString();
		result[idsDelIdx] = idsDel.toString();
		collector.collect(result);
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}
}
