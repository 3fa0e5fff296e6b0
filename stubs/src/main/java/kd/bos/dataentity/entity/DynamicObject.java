// Stand-in for the host platform: property bag of one entity or entry row, driven by its type's metadata.
// Reference properties hold the referenced primary key (or an object); they are loaded when navigated.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.EntitySql;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final transient IDataEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** A new row of the type with default values and empty entries; a null type gives a flat query row. */
    public DynamicObject(IDataEntityType type) {
        this.type = type;
        if (type instanceof EntityType) {
            for (FieldProp p : ((EntityType) type).getProperties()) {
                values.put(p.getName(), p instanceof EntryProp
                        ? new DynamicObjectCollection(((EntryProp) p).getItemType()) : p.getDefaultValue());
            }
        }
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        FieldProp pk = type instanceof EntityType ? ((EntityType) type).getPrimaryKey() : null;
        return values.get(pk == null ? "id" : pk.getName());
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    /** The value of a property, or of a path through references such as "parenttask.bal.id". */
    public Object get(String name) {
        if (values.containsKey(name) || name.indexOf('.') < 0) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        String first = name.substring(0, dot);
        String rest = name.substring(dot + 1);
        FieldProp prop = type instanceof EntityType ? ((EntityType) type).getProperty(first) : null;
        Object v = values.get(first);
        if (prop instanceof BasedataProp && !(v instanceof DynamicObject)) {
            MainEntityType ref = ((BasedataProp) prop).getBaseEntityType();
            if (ref != null && ref.getPrimaryKey().getName().equals(rest)) {
                return EntitySql.isEmptyPk(v) ? null : v;
            }
        }
        DynamicObject obj = getDynamicObject(first);
        return obj == null ? null : obj.get(rest);
    }

    /** The referenced object of a reference property, loaded from its pk when needed; null when unset. */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        FieldProp prop = type instanceof EntityType ? ((EntityType) type).getProperty(name) : null;
        if (!(prop instanceof BasedataProp) || EntitySql.isEmptyPk(v)) {
            return null;
        }
        MainEntityType ref = ((BasedataProp) prop).getBaseEntityType();
        DynamicObject obj = ref != null && ref.getAlias() != null
                ? BusinessDataServiceHelper.loadSingle(v, ref.getName()) : null;
        if (obj == null) {
            obj = new DynamicObject(ref);
            obj.set(ref == null ? "id" : ref.getPrimaryKey().getName(), v);
            // properties stored in the pk column (e.g. an entity's number) equal the pk
            for (FieldProp p : ref == null ? Collections.<FieldProp>emptyList() : ref.getColumns()) {
                if (p.getAlias().equalsIgnoreCase(ref.getPrimaryKey().getAlias())) {
                    obj.set(p.getName(), v);
                }
            }
        }
        values.put(name, obj);
        return obj;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The value, or the pk of a referenced object. */
    private Object scalar(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public String getString(String name) {
        Object v = scalar(name);
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String name) {
        Object v = scalar(name);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
