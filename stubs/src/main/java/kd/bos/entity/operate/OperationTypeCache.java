// Stand-in for the host platform: operation types that act on an entity's records (save, submit, audit, ...), as
// opposed to the types that only act on the form or list.
package kd.bos.entity.operate;

import java.util.Arrays;
import java.util.List;

public class OperationTypeCache {
    private static final List<String> FORM_TYPES = Arrays.asList("new", "copy", "modify", "view", "refresh", "close",
            "print", "export", "import", "donothing");

    public static boolean isEntityOperation(String opType) {
        return opType != null && !FORM_TYPES.contains(opType);
    }
}
