// Stand-in for the host platform: key/value options of an operation or save.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> vars = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        vars.put(name, value);
    }

    public String getVariableValue(String name, String defValue) {
        String v = vars.get(name);
        return v == null ? defValue : v;
    }
}
