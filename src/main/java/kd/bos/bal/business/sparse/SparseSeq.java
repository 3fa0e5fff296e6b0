/*
 * Works as an iterator over ranges: getSparseSeq finds or creates the bal_sparse_seq record, then
 * hasNext and next hand out one range per call. Each fetch reads up to RANGE_SIZE distinct values
 * at or above a cursor and moves the cursor past the last value read. The done flag stops further
 * queries once a short batch shows no values are left.
 */
package kd.bos.bal.business.sparse;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Splits the distinct values of a table column into half-open ranges {from, to}, in ascending order. The
 * walk is saved once as a bal_sparse_seq record that the sub-tasks reference.
 */
public class SparseSeq implements AutoCloseable {
	// Distinct sparse-column values per range, i.e. per sub-task.
	private static final int RANGE_SIZE = 10000;

	private final SparseSeqParam param;
	private final long id;
	/**
	 * Lower bound of the next fetch; it starts at param.minLimit.
	 */
	private long cursor;
	private boolean done;
	/**
	 * A range fetched by hasNext and not yet returned by next.
	 */
	private long[] range;

	private SparseSeq(SparseSeqParam param, long id) {
		this.param = param;
		this.id = id;
		this.cursor = param.minLimit;
	}

	/**
	 * An existing record with the same route, entity, tables and column is reused; otherwise a new
	 * record is saved under a global id.
	 */
	public static SparseSeq getSparseSeq(SparseSeqParam param) {
		QFilter filter = new QFilter("dbkey", "=", param.dbRoute.getRouteKey())
				.and("entity", "=", param.entityName == null ? "" : param.entityName)
				.and("entitytb", "=", param.entityTb).and("actualtb", "=", param.actualTb)
				.and("sparsecol", "=", param.sparseCol);
		DynamicObject saved = QueryServiceHelper.queryOne("bal_sparse_seq", "id", filter.toArray());
		if (saved != null) {
			return new SparseSeq(param, saved.getLong("id"));
		}
		DynamicObject seq = BusinessDataServiceHelper.newDynamicObject("bal_sparse_seq");
		long id = DB.genGlobalLongId();
		seq.set("id", id);
		seq.set("dbkey", param.dbRoute.getRouteKey());
		seq.set("entity", param.entityName);
		seq.set("entitytb", param.entityTb);
		seq.set("actualtb", param.actualTb);
		seq.set("sparsecol", param.sparseCol);
		try (TXHandle tx = TX.requiresNew("getSparseSeq")) {
			SaveServiceHelper.save(new DynamicObject[] {seq});
		}
		return new SparseSeq(param, id);
	}

	public long getId() {
		return id;
	}

	/**
	 * Repeated calls query at most once per range.
	 */
	public boolean hasNext() {
		if (range == null && !done) {
			range = fetch();
		}
		return range != null;
	}

	/**
	 * Works without a prior hasNext call and returns null once no range is left.
	 */
	public long[] next() {
		hasNext();
		long[] next = range;
		range = null;
		return next;
	}

	private long[] fetch() {
		String col = param.sparseCol;
		SqlBuilder sql = new SqlBuilder();
		sql.append("SELECT DISTINCT TOP " + RANGE_SIZE + " " + col + " FROM " + param.actualTb, new Object[0]);
		sql.append("WHERE " + col + " >= ?", new Object[] {cursor});
		if (param.maxLimit > 0) {
			sql.append("AND " + col + " < ?", new Object[] {param.maxLimit});
		}
		sql.append("ORDER BY " + col, new Object[0]);
		long first = 0;
		long last = 0;
		int count = 0;
		try (DataSet data = DB.queryDataSet("SparseSeq.fetch", param.dbRoute, sql)) {
			for (Row row : data) {
				last = row.getLong(0);
				if (count++ == 0) {
					first = last;
				}
			}
		}
		// A short batch means no more values, so later hasNext calls return false without a query;
		// an empty batch yields no range.
		done = count < RANGE_SIZE;
		if (count == 0) {
			return null;
		}
		// The upper bound is last + 1 so the range includes the last value: values 3, 7 and 12
		// give {3, 13}, and the next fetch starts at 13.
		cursor = last + 1;
		return new long[] {first, cursor};
	}

	@Override
	public void close() {
		done = true;
		range = null;
	}
}
