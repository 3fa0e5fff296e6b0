package kd.bos.bal.common;

import java.util.Collection;

/**
 * Builds " IN (...)" fragments that are appended right after a column name.
 */
public class QFUtil {

	public static String getIdsFilter(Collection<?> ids) {
		return getIdsFilter(ids, false);
	}

	/**
	 * Numbers are written as they are unless quoteAsString is set; other values are always quoted,
	 * with single quotes doubled. An empty collection gives " IN (NULL)", which matches nothing.
	 */
	public static String getIdsFilter(Collection<?> ids, boolean quoteAsString) {
		if (ids == null || ids.isEmpty()) {
			return " IN (NULL)";
		}
		StringBuilder sb = new StringBuilder(ids.size() * 20 + 6).append(" IN (");
		boolean first = true;
		for (Object id : ids) {
			if (!first) {
				sb.append(',');
			}
			first = false;
			if (id instanceof Number && !quoteAsString) {
				sb.append(id);
			} else {
				sb.append('\'').append(String.valueOf(id).replace("'", "''")).append('\'');
			}
		}
		return sb.append(')').toString();
	}
}
