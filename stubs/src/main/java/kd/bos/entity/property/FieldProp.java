// Stand-in for the host platform: a persisted (or form-only) field of an entity, read from its metadata file.
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class FieldProp implements ISimpleProperty {
    private final String name;
    private final String alias;
    private final String fieldType;
    private final LocaleString displayName;
    private IDataEntityType parent;
    private int length = 255;

    public FieldProp(String name, String alias, String fieldType, String displayName) {
        this.name = name;
        this.alias = alias;
        this.fieldType = fieldType;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    /** Type name of the metadata file: string, text, int, long, decimal, boolean, date, ref, entry. */
    public String getFieldType() {
        return fieldType;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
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

    @Override
    public Class<?> getPropertyType() {
        switch (fieldType) {
            case "long":
                return long.class;
            case "int":
                return int.class;
            case "decimal":
                return BigDecimal.class;
            case "boolean":
                return boolean.class;
            case "date":
                return Date.class;
            default:
                return String.class;
        }
    }

    /** Value of a new object and of a null written to the database. */
    public Object getDefaultValue() {
        switch (fieldType) {
            case "long":
                return 0L;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "string":
            case "text":
                return "";
            default:
                return null;
        }
    }
}
