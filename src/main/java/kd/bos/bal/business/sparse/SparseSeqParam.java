/*
 * Describes the table and column a sparse sequence walks, either derived from entity metadata or
 * given directly, plus optional bounds.
 */
package kd.bos.bal.business.sparse;

import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Where a sparse sequence walks: the values of sparseCol in table actualTb, within [minLimit, maxLimit)
 * (0 = open).
 */
public class SparseSeqParam {
	final String entityName;
	final DBRoute dbRoute;
	final String entityTb;
	final String actualTb;
	final String sparseCol;
	/**
	 * SparseSeq copies minLimit into its cursor when built, but reads maxLimit on each fetch.
	 */
	long minLimit;
	long maxLimit;

	/**
	 * The route, entity table and sparse column come from the entity's metadata: its route key,
	 * its table alias and its primary key's alias.
	 */
	public SparseSeqParam(String entityName, String actualTb) {
		MainEntityType type = MetadataServiceHelper.getDataEntityType(entityName);
		this.entityName = entityName;
		this.dbRoute = DBRoute.of(type.getDBRouteKey());
		this.entityTb = type.getAlias();
		this.actualTb = actualTb;
		this.sparseCol = type.getPrimaryKey().getAlias();
	}

	public SparseSeqParam(DBRoute db, String entityTb, String actualTb, String sparseCol) {
		// With no entity name, getSparseSeq looks records up by an empty entity.
		this.entityName = null;
		this.dbRoute = db;
		this.entityTb = entityTb;
		this.actualTb = actualTb;
		this.sparseCol = sparseCol;
	}

	public void setMinLimit(long minLimit) {
		this.minLimit = minLimit;
	}

	public void setMaxLimit(long maxLimit) {
		this.maxLimit = maxLimit;
	}

	public String getActualTb() {
		return actualTb;
	}
}
