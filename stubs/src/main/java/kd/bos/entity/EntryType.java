// Stand-in for the host platform: the type of an entry's rows (child table with parent key and sequence).
package kd.bos.entity;

import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;

public class EntryType extends EntityType {
    private final String parentColumn;

    public EntryType(String name, String table, String displayName, String pkColumn, String parentColumn,
            String seqColumn) {
        super(name, table, displayName);
        this.parentColumn = parentColumn;
        addProperty(new FieldProp("id", pkColumn, "long", null));
        addProperty(new IntegerProp("seq", seqColumn, null));
    }

    public String getParentColumn() {
        return parentColumn;
    }
}
