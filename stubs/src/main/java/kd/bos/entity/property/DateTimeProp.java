// Stand-in for the host platform: date-time property (also serves as an entity's modify-time property).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IModifyTimeProperty;

public class DateTimeProp extends FieldProp implements IModifyTimeProperty {
    public DateTimeProp(String name, String alias, String displayName) {
        super(name, alias, "date", displayName);
    }
}
