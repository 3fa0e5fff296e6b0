// Stand-in for the host platform: deletes entity objects (with their entry rows) by filter or by pks.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.EntitySql;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        return EntitySql.delete(type, EntitySql.queryPks(type, filters));
    }

    public static void delete(MainEntityType type, Object[] pks) {
        EntitySql.delete(type, Arrays.asList(pks));
    }
}
