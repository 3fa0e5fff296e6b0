/*
 * Loads ids with one query chosen by the sub-task record. The ORM path runs when
 * "sparseseq.entity.id" is set; otherwise direct SQL runs against the route in "sparseseq.dbkey".
 * The optional filters are set on the loader before getAllIds runs.
 */
package kd.bos.bal.business.sparse;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Ids of one sub-task's range [fromId, toId) of its sparse sequence: an entity query (with the extra
 * filters) when the sequence has an entity, else the sparse column of the plain table (extra filters do
 * not apply there).
 */
public class SparseDataLoader {
	private final DynamicObject subTask;
	private final long fromId;
	private final long toId;
	private QFilter otherFs;
	/**
	 * When set, an IN condition on these ids is added in both branches.
	 */
	private Object[] idSet;

	public SparseDataLoader(DynamicObject subTask, long fromId, long toId) {
		this.subTask = subTask;
		this.fromId = fromId;
		this.toId = toId;
	}

	public SparseDataLoader setOtherFs(QFilter otherFs) {
		this.otherFs = otherFs;
		return this;
	}

	public void setIdSet(Object[] idSet) {
		this.idSet = idSet;
	}

	public TreeSet<Long> getAllIds() {
		// A TreeSet returns the ids ascending and without duplicates.
		TreeSet<Long> ids = new TreeSet<>();
		// An empty or reversed range returns an empty set without querying.
		if (fromId >= toId) {
			return ids;
		}
		String entity = subTask.getString("sparseseq.entity.id");
		DataSet data;
		if (StringUtils.isNotBlank(entity)) {
			List<QFilter> fs = new ArrayList<>(4);
			fs.add(new QFilter("id", ">=", fromId));
			fs.add(new QFilter("id", "<", toId));
			if (otherFs != null) {
				fs.add(otherFs);
			}
			if (idSet != null) {
				fs.add(new QFilter("id", "in", idSet));
			}
			data = QueryServiceHelper.queryDataSet("SparseDataLoader", entity, "id", fs.toArray(new QFilter[0]), null);
		} else {
			String col = subTask.getString("sparseseq.sparsecol");
			SqlBuilder sql = new SqlBuilder();
			// The column is aliased id so the loop below reads "id" in either branch.
			sql.append("SELECT " + col + " id FROM " + subTask.getString("sparseseq.actualtb"), new Object[0]);
			// Bound values keep the range half-open: fromId 100 and toId 200 read 100 to 199.
			sql.append("WHERE " + col + " >= ? AND " + col + " < ?", new Object[] {fromId, toId});
			if (idSet != null) {
				sql.append("AND", new Object[0]).appendIn(col, idSet);
			}
			data = DB.queryDataSet("SparseDataLoader", DBRoute.of(subTask.getString("sparseseq.dbkey")), sql);
		}
		// The try block closes the DataSet from either branch once the ids are read.
		try (DataSet rows = data) {
			for (Row row : rows) {
				ids.add(row.getLong("id"));
			}
		}
		return ids;
	}
}
