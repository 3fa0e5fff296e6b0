// Stand-in for the host platform: entry (child collection) property of an entity.
package kd.bos.entity.property;

import kd.bos.entity.EntryType;

public class EntryProp extends FieldProp {
    private final EntryType itemType;

    public EntryProp(EntryType itemType) {
        super(itemType.getName(), null, "entry", itemType.getDisplayName().getLocaleValue());
        this.itemType = itemType;
    }

    public EntryType getItemType() {
        return itemType;
    }
}
