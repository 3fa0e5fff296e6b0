// Stand-in for the host platform: integer property.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp(String name, String alias, String displayName) {
        super(name, alias, "int", displayName);
    }
}
