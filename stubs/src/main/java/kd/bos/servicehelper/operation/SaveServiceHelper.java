// Stand-in for the host platform: saves entity objects (insert or update by pk, entries with their parent).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntitySql;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        return EntitySql.save(objs, null);
    }

    public static Object[] save(DynamicObject[] objs, OperateOption option) {
        return EntitySql.save(objs, option);
    }
}
