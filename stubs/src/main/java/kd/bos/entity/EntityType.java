// Stand-in for the host platform: an entity or entry type with its properties (the main type or an entry).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.FieldProp;

public class EntityType implements IDataEntityType {
    private final String name;
    private final String alias;
    private final LocaleString displayName;
    private final Map<String, FieldProp> properties = new LinkedHashMap<>();
    private IDataEntityType parent;
    private String pkName = "id";

    public EntityType(String name, String alias, String displayName) {
        this.name = name;
        this.alias = alias;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
    }

    @Override
    public String getName() {
        return name;
    }

    /** The table of the type; null for a table-less type. */
    public String getAlias() {
        return alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public void addProperty(FieldProp prop) {
        prop.setParent(this);
        properties.put(prop.getName(), prop);
    }

    /** Own properties (fields and entries) in file order. */
    public Collection<FieldProp> getProperties() {
        return properties.values();
    }

    /** Own properties stored in a column of the type's table, in file order. */
    public List<FieldProp> getColumns() {
        List<FieldProp> cols = new ArrayList<>();
        for (FieldProp p : properties.values()) {
            if (p.getAlias() != null && !p.getAlias().isEmpty()) {
                cols.add(p);
            }
        }
        return cols;
    }

    public FieldProp getProperty(String name) {
        return properties.get(name);
    }

    public FieldProp getPrimaryKey() {
        return properties.get(pkName);
    }

    public void setPrimaryKey(String pkName) {
        this.pkName = pkName;
    }
}
