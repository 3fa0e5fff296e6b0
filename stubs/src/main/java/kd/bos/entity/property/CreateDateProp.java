// Stand-in for the host platform: creation-date property; a new record starts with the current time.
package kd.bos.entity.property;

import java.util.Date;

public class CreateDateProp extends DateTimeProp {
    public CreateDateProp(String name, String alias, String displayName) {
        super(name, alias, displayName);
    }

    @Override
    public Object getDefaultValue() {
        return new Date();
    }
}
