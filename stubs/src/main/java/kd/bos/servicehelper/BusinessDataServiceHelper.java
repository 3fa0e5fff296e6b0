// Stand-in for the host platform: new and fully loaded entity objects (fields, entries; references load on access).
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.EntitySql;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        List<DynamicObject> objs = EntitySql.load(EntityMetadataCache.getDataEntityType(entityName),
                Collections.singletonList(pk));
        return objs.isEmpty() ? null : objs.get(0);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<DynamicObject> objs = EntitySql.load(type, EntitySql.queryPks(type, filters));
        return objs.isEmpty() ? null : objs.get(0);
    }
}
