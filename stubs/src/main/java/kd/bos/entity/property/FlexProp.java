// Stand-in for the host platform: flexible-field reference property.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
    public FlexProp(String name, String alias, String displayName, String baseEntityId, boolean stringKey) {
        super(name, alias, displayName, baseEntityId, stringKey);
    }
}
