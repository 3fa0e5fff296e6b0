package kd.bos.bal.business.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;

/**
 * Undoes the cross product that the join of new bill rows with old snapshot records makes when
 * one entry has several of each. A group holds the rows of one old entry id. Its distinct old
 * records (by old id) and its new rows (each repeated once per old record) are paired one to one;
 * surplus new rows become new-only rows and surplus old records old-only rows. The old side is
 * every column whose name starts with the prefix the old entry column adds to the entry column.
 */
class DistinctEntryIdReduceGroup extends ReduceGroupFunctionWithCollector {

	private final RowMeta rowMeta;
	private final int entryIdIdx;
	private final int oldEntryIdIdx;
	private final boolean[] oldSide;
	private final int oldIdIdx;

	DistinctEntryIdReduceGroup(RowMeta rowMeta, int entryIdIdx, int oldEntryIdIdx) {
		this.rowMeta = rowMeta;
		this.entryIdIdx = entryIdIdx;
		this.oldEntryIdIdx = oldEntryIdIdx;
		String oldName = rowMeta.getField(oldEntryIdIdx).getName().toLowerCase(Locale.ENGLISH);
		String prefix = oldName.substring(0, oldName.length() - rowMeta.getField(entryIdIdx).getName().length());
		this.oldSide = new boolean[rowMeta.getFieldCount()];
		for (int i = 0; i < oldSide.length; i++) {
			oldSide[i] = rowMeta.getField(i).getName().toLowerCase(Locale.ENGLISH).startsWith(prefix);
		}
		this.oldIdIdx = rowMeta.getFieldIndex(prefix + "id");
	}

	@Override
	public void reduce(Iterator<Row> rows, Collector collector) {
		List<Object[]> datas = new ArrayList<>();
		Map<Object, Object[]> olds = new LinkedHashMap<>();
		Map<List<Object>, Integer> news = new LinkedHashMap<>();
		while (rows.hasNext()) {
			Object[] data = RowUtil.toArray(rows.next());
			datas.add(data);
			if (data[oldEntryIdIdx] != null) {
				olds.putIfAbsent(data[oldIdIdx], data);
				if (data[entryIdIdx] != null) {
					news.merge(newSide(data), 1, Integer::sum);
				}
			}
		}
		if (olds.isEmpty()) {
			datas.forEach(collector::collect);
			return;
		}
		List<Object[]> newRows = new ArrayList<>();
		for (Map.Entry<List<Object>, Integer> entry : news.entrySet()) {
			for (int i = Math.max(1, entry.getValue() / olds.size()); i > 0; i--) {
				newRows.add(entry.getKey().toArray());
			}
		}
		List<Object[]> oldRows = new ArrayList<>(olds.values());
		for (int i = 0, len = Math.max(newRows.size(), oldRows.size()); i < len; i++) {
			Object[] newRow = i < newRows.size() ? newRows.get(i) : null;
			Object[] oldRow = i < oldRows.size() ? oldRows.get(i) : null;
			Object[] result = new Object[oldSide.length];
			for (int j = 0, k = 0; j < oldSide.length; j++) {
				if (oldSide[j]) {
					result[j] = oldRow == null ? null : oldRow[j];
				} else {
					result[j] = newRow == null ? null : newRow[k++];
				}
			}
			collector.collect(result);
		}
	}

	private List<Object> newSide(Object[] data) {
		List<Object> values = new ArrayList<>(data.length);
		for (int i = 0; i < data.length; i++) {
			if (!oldSide[i]) {
				values.add(data[i]);
			}
		}
		return values;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}
}
