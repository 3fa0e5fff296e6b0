// Stand-in for the host platform: reference property; its column holds the referenced entity's primary key.
package kd.bos.entity.property;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class BasedataProp extends FieldProp {
    private final String baseEntityId;
    private final boolean stringKey;

    public BasedataProp(String name, String alias, String displayName, String baseEntityId, boolean stringKey) {
        super(name, alias, "ref", displayName);
        this.baseEntityId = baseEntityId;
        this.stringKey = stringKey;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The referenced type, or null when no metadata file describes it. */
    public MainEntityType getBaseEntityType() {
        return EntityMetadataCache.findDataEntityType(baseEntityId);
    }

    @Override
    public Class<?> getPropertyType() {
        MainEntityType t = getBaseEntityType();
        if (t != null) {
            return t.getPrimaryKey().getPropertyType();
        }
        return stringKey ? String.class : long.class;
    }

    @Override
    public Object getDefaultValue() {
        return getPropertyType() == String.class ? "" : 0L;
    }
}
