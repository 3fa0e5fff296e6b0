// Stand-in for the host platform: organisation reference property.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
    public OrgProp(String name, String alias, String displayName, String baseEntityId, boolean stringKey) {
        super(name, alias, displayName, baseEntityId, stringKey);
    }
}
