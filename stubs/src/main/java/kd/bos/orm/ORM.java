// Stand-in for the host platform: entity query engine with hints (same engine as QueryServiceHelper).
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class ORM {
    private final ORMHint hint = new ORMHint();

    public static ORM create() {
        return new ORM();
    }

    public ORMHint hint() {
        return hint;
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return EntitySql.queryDataSet(algoKey, EntityMetadataCache.getDataEntityType(entityName), selectFields, filters,
                orderBy, -1, hint.getJoinHinter());
    }
}
