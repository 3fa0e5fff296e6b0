// Stand-in for the host platform: the operation types that act on an entity's records (save, submit, audit, ...), as
// opposed to the types of form and list operations.
package kd.bos.entity.operate;

import java.util.Arrays;
import java.util.List;

public class OperationTypeCache {
    private static final List<String> ENTITY_TYPES = Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit",
            "delete", "enable", "disable");

    public static boolean isEntityOperation(String opType) {
        return ENTITY_TYPES.contains(opType);
    }
}
