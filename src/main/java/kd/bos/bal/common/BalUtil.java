/*
 * Shared helpers for balance processing: splitting comma-separated column lists, finding which
 * databases hold data for balance tables via bal_occurred_dbs, filling in default field-map
 * entries on an update rule, and converting between dates and generated ids. getIdByDate and
 * getCreateTime both use the same IDGenner setup, so an id can be turned into a creation time and
 * a day into a lower id bound.
 */
package kd.bos.bal.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.id.IDGenner;
import kd.bos.metadata.balance.BalanceUpdateRuleElement;
import kd.bos.metadata.balance.policy.BalanceFieldMapItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class BalUtil {

	/**
	 * "a,,b, " gives {a, b}: blank pieces are dropped, while non-blank pieces keep their spaces,
	 * so "a, b" yields "a" and " b".
	 */
	public static Set<String> splitCombColToList(String combColVal) {
		Set<String> tempSet = new HashSet<>(8);
		if (combColVal != null) {
			String[] keys = combColVal.split(",");
			for (String key : keys) {
				if (StringUtils.isNotBlank(key)) {
					tempSet.add(key);
				}
			}
		}
		return tempSet;
	}

	public static Set<OccDBInfo> getOccDBInfo(QFilter fs) {
		return getOccDBInfo(fs, false);
	}

	public static Set<OccDBInfo> getOccDBInfoWithBalDb(QFilter fs) {
		return getOccDBInfo(fs, true);
	}

	/**
	 * Rows with a blank bal or db, or whose balance table fails to load, are skipped; with
	 * needBalDb each loaded balance's own route key is added too, so the result covers both the
	 * databases where data occurred and the balances' home databases.
	 */
	private static Set<OccDBInfo> getOccDBInfo(QFilter fs, boolean needBalDb) {
		Set<OccDBInfo> dbs = new HashSet<>(8);
		Set<String> balNames = new HashSet<>(8);
		try (DataSet datas = QueryServiceHelper.queryDataSet("getOccurredBalDBKeys", "bal_occurred_dbs", "bal,db",
				fs.toArray(), null)) {
			for (Row row : datas) {
				String dbKey = row.getString("db");
				String balName = row.getString("bal");
				if (StringUtils.isNoneBlank(balName, dbKey)) {
					BalanceTB bal = tryGetBalanceTB(balName);
					if (bal != null) {
						dbs.add(new OccDBInfo(balName, dbKey));
						balNames.add(balName);
					}
				}
			}
		}
		if (needBalDb) {
			for (String name : balNames) {
				BalanceTB bal = tryGetBalanceTB(name);
				if (bal != null) {
					final String balDB = bal.getDbRoute().getRouteKey();
					dbs.add(new OccDBInfo(bal.getName(), balDB));
				}
			}
		}
		return dbs;
	}

	/**
	 * A load failure is logged and turned into null so one bad name does not abort the caller's
	 * loop.
	 */
	private static BalanceTB tryGetBalanceTB(String name) {
		try {
			return BalanceTB.getBalanceTB(name);
		} catch (Exception e) {
			BalLogUtil.error("BalUtil", "name=" + name, "tryGetBalanceTB", e);
			return null;
		}
	}

	/**
	 * Works on copies, leaving the caller's collections untouched, but edits and extends the
	 * rule's own item list. An item targeting a dimension column with no valType gets "0", and "0"
	 * with a blank source field becomes "4"; for occurrence columns the same path ends in "5".
	 * Columns left without any item get a new item of type "4" or "5". Example: dims {x}, occ {y},
	 * one item for x with no source: it becomes "4" and a new "5" item is added for y.
	 */
	public static void handleCompatible(BalanceUpdateRuleElement rule, Collection<String> dimEntryCols,
			Collection<String> occEntyCols) {
		if (rule == null) {
			return;
		}
		Set<String> tempDimEntryCols = new HashSet<>(dimEntryCols);
		Set<String> tempOccEntyCols = new HashSet<>(occEntyCols);
		List<BalanceFieldMapItem> items = rule.getFieldMapPolicy().getBalanceFieldMapItems();
		String balCol = null;
		String valType = null;
		for (BalanceFieldMapItem item : items) {
			balCol = item.getTargetField();
			// Removing the column means only the first item per column is adjusted, and whatever
			// remains afterwards has no item yet.
			if (tempDimEntryCols.remove(balCol)) {
				valType = item.getValType();
				if (valType == null) {
					valType = "0";
				}
				if (valType.equals("0") && StringUtils.isBlank(item.getSourceField())) {
					valType = "4";
				}
				item.setValType(valType);
			} else {
				if (tempOccEntyCols.remove(balCol)) {
					valType = item.getValType();
					if (valType == null) {
						valType = "0";
					}
					if (valType.equals("0") && StringUtils.isBlank(item.getSourceField())) {
						valType = "5";
					}
					item.setValType(valType);
				}
			}
		}
		for (String col : tempDimEntryCols) {
			BalanceFieldMapItem item = new BalanceFieldMapItem();
			item.setTargetField(col);
			item.setValType("4");
			items.add(item);
		}
		for (String col : tempOccEntyCols) {
			BalanceFieldMapItem item = new BalanceFieldMapItem();
			item.setTargetField(col);
			item.setValType("5");
			items.add(item);
		}
	}

	public static String buildColExpr(String name, String asName) {
		// ("amount", "a") gives "amount a".
		return name + ' ' + asName;
	}

	public static boolean isMatch(String value, String... items) {
		for (String item : items) {
			if (value.equals(item)) {
				return true;
			}
		}
		return false;
	}

	public static Date getDateByDays(int beforeDays, boolean forceFirstDay) {
		Calendar calendar = Calendar.getInstance();
		// Whole days of milliseconds are subtracted, then the time is reset to midnight in the
		// default time zone; forceFirstDay also moves to the first of that month, so (0, true)
		// gives midnight on the first of the current month.
		calendar.setTime(new Date(System.currentTimeMillis() - beforeDays * 24 * 3600L * 1000L));
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		if (forceFirstDay) {
			calendar.set(Calendar.DATE, 1);
		}
		return calendar.getTime();
	}

	public static Date getDateByDays(final int beforeDays) {
		return getDateByDays(beforeDays, false);
	}

	public static long getIdByDate(Date date) {
		// The same fixed IDGenner arguments are used in getCreateTime; the result is the smallest
		// id in the given date's day range.
		IDGenner gen = new IDGenner(1, 1L);
		return gen.getIDRangeOfDay(date).getMinId();
	}

	public static long getIdByDays(int beforeDays) {
		return getIdByDate(getDateByDays(beforeDays));
	}

	/**
	 * Blank or unparseable entries are skipped; parsing stops once the collection's size exceeds
	 * limitSize, so it can end with limitSize + 1 entries, and duplicates added to a Set do not
	 * count toward the limit.
	 */
	public static void tryParseLong(String[] idStr, Collection<Long> idSet, int limitSize) {
		for (String id : idStr) {
			tryParseLong(id, idSet);
			if (idSet.size() > limitSize) {
				return;
			}
		}
	}

	private static void tryParseLong(String id, Collection<Long> idSet) {
		id = StringUtils.trim(id);
		if (StringUtils.isBlank(id)) {
			return;
		}
		try {
			idSet.add(Long.valueOf(id));
		} catch (Exception ignore) {
		}
	}

	public static Date getCreateTime(long id) {
		IDGenner gen = new IDGenner(1, 1L);
		return gen.getCreateTime(id);
	}

	/**
	 * Non-positive ids give 0; otherwise the creation time is formatted as yyyyMM and parsed,
	 * giving a six-digit year-then-month number.
	 */
	public static int calLimitPerById(long id) {
		if (id <= 0) {
			return 0;
		}
		Date date = getCreateTime(id);
		return Integer.parseInt(new SimpleDateFormat("yyyyMM").format(date));
	}
}
