/*
 * Resolves every column index once in the constructor and builds a result meta typed to what map()
 * writes. map() runs its steps in a fixed order: quantity normalisation, negation, the INIT move,
 * id and entryseq conversion, and last the period. calPeriod derives the period from the helper
 * columns, reading each value through toInt.
 */
package kd.bos.bal.business.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.entity.balance.BizDataType;

/**
 * Turns bill rows into the row shape the engine reads: the quantities the rule writes are
 * negated for a decreasing rule (getUpdateType() == 1); on a period
 * table an INIT quantity q moves to q_in / q_out for period quantity type "2" / "3", and the period
 * is yyyymm from the helper columns yearfield + monthfield or else bizdatefield (none gives 0).
 * Balance quantities leave as non-null BigDecimal, the period and entryseq as Integer, billid and
 * entryid as Long; other columns pass through.
 */
class SpDataMapFunc extends MapFunction {

	private static final String YEAR_FIELD = "yearfield";
	private static final String MONTH_FIELD = "monthfield";
	private static final String BIZDATE_FIELD = "bizdatefield";

	private final RowMeta rowMeta;
	/**
	 * All balance quantity columns; ruleQtyIdxs holds only those the rule writes, and only these
	 * are negated.
	 */
	private final int[] qtyIdxs;
	private final int[] ruleQtyIdxs;
	/**
	 * Parallel arrays: moveFromIdxs[i] is an INIT column and moveToIdxs[i] the column with the _in
	 * or _out suffix it moves into.
	 */
	private final int[] moveFromIdxs;
	private final int[] moveToIdxs;
	private final boolean negate;
	private final int periodIdx;
	/**
	 * Year, month and bizdate helper columns in that order, each -1 where the row meta lacks it.
	 */
	private final int[] helperIdxs;
	private final int[] longIdxs;
	private final int entrySeqIdx;

	SpDataMapFunc(RowMeta rowMeta, UpdateRule rule) {
		BalanceTB bal = rule.getBalanceTB();
		Set<String> ruleQtyCols = rule.getOccCol4Update();
		this.qtyIdxs = indexes(rowMeta, BalEngineUtil.getBalQtyCols(bal));
		this.ruleQtyIdxs = indexes(rowMeta, ruleQtyCols);
		this.negate = rule.getUpdateType() == 1;
		// Any other period quantity type, for example "1" or null, gives no suffix, so nothing
		// moves.
		String suffix = "2".equals(rule.getPeriodQtyType()) ? "_in" : "3".equals(rule.getPeriodQtyType()) ? "_out" : null;
		List<String> from = new ArrayList<>(2);
		List<String> to = new ArrayList<>(2);
		if (bal.isPerBal() && suffix != null) {
			for (String col : bal.getColsByDataType(BizDataType.INIT)) {
				if (ruleQtyCols.contains(col)) {
					from.add(col);
					to.add(col + suffix);
				}
			}
		}
		this.moveFromIdxs = indexes(rowMeta, from);
		this.moveToIdxs = indexes(rowMeta, to);
		this.periodIdx = bal.isPerBal() ? rowMeta.getFieldIndex(bal.getPeriodCol()) : -1;
		this.helperIdxs = new int[] {rowMeta.getFieldIndex(YEAR_FIELD, false), rowMeta.getFieldIndex(MONTH_FIELD, false),
			rowMeta.getFieldIndex(BIZDATE_FIELD, false)};
		this.longIdxs = new int[] {rowMeta.getFieldIndex("billid"), rowMeta.getFieldIndex("entryid")};
		this.entrySeqIdx = rowMeta.getFieldIndex("entryseq", false);

		// Retyped fields make the result meta match the values map() stores; columns map() does
		// not convert keep their original types.
		Field[] fields = rowMeta.getFields();
		for (int idx : qtyIdxs) {
			fields[idx] = new Field(fields[idx].getName(), DataType.BigDecimalType);
		}
		for (int idx : longIdxs) {
			fields[idx] = new Field(fields[idx].getName(), DataType.LongType);
		}
		// periodIdx is -1 on a non-period table and entrySeqIdx is -1 when entryseq is absent;
		// such indexes are skipped.
		for (int idx : new int[] {periodIdx, entrySeqIdx}) {
			if (idx >= 0) {
				fields[idx] = new Field(fields[idx].getName(), DataType.IntegerType);
			}
		}
		this.rowMeta = new RowMeta(fields);
	}

	private static int[] indexes(RowMeta rowMeta, Collection<String> cols) {
		return cols.stream().mapToInt(rowMeta::getFieldIndex).toArray();
	}

	@Override
	public Object[] map(Row row) {
		Object[] data = RowUtil.toArray(row);
		// Runs first because the negate and move steps below cast these columns to BigDecimal.
		for (int idx : qtyIdxs) {
			data[idx] = data[idx] == null ? BigDecimal.ZERO : DataType.convertValue(DataType.BigDecimalType, data[idx]);
		}
		if (negate) {
			for (int idx : ruleQtyIdxs) {
				data[idx] = ((BigDecimal) data[idx]).negate();
			}
		}
		// Negation happens before the move, so the moved amount carries the rule's sign: with a
		// decreasing rule and q_in not itself a rule column, q = 5 and q_in = 3 give q_in = 3 +
		// (-5) = -2 and q = 0.
		for (int i = 0; i < moveFromIdxs.length; i++) {
			data[moveToIdxs[i]] = ((BigDecimal) data[moveToIdxs[i]]).add((BigDecimal) data[moveFromIdxs[i]]);
			data[moveFromIdxs[i]] = BigDecimal.ZERO;
		}
		for (int idx : longIdxs) {
			// Null ids stay null, while a null entryseq becomes 0.
			data[idx] = data[idx] == null ? null : DataType.convertValue(DataType.LongType, data[idx]);
		}
		if (entrySeqIdx >= 0) {
			data[entrySeqIdx] = data[entrySeqIdx] == null ? 0 : DataType.convertValue(DataType.IntegerType, data[entrySeqIdx]);
		}
		if (periodIdx >= 0) {
			data[periodIdx] = calPeriod(data);
		}
		return data;
	}

	private int calPeriod(Object[] data) {
		// Year and month win when both columns exist and the year is set: year 2024 and month 3
		// give 202403, and a null month gives 202400. Otherwise bizdate is used, and with no
		// usable source the period is 0.
		if (helperIdxs[0] >= 0 && helperIdxs[1] >= 0 && data[helperIdxs[0]] != null) {
			return toInt(data[helperIdxs[0]]) * 100 + toInt(data[helperIdxs[1]]);
		}
		return helperIdxs[2] >= 0 && data[helperIdxs[2]] != null ? toInt(data[helperIdxs[2]]) : 0;
	}

	/**
	 * A date gives its yyyymm, a number its int value, a string the number its digits form.
	 */
	private static int toInt(Object value) {
		if (value instanceof Date) {
			Calendar cal = Calendar.getInstance();
			cal.setTime((Date) value);
			// Calendar.MONTH counts from 0, so a date in March 2024 (default time zone) gives 2024
			// * 100 + 2 + 1 = 202403.
			return cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH) + 1;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		// Non-digits are dropped, so "2024-03" gives 202403; a digit string beyond the int range
		// makes parseInt throw.
		String digits = value == null ? "" : value.toString().replaceAll("\\D", "");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}
}
