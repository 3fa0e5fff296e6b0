// Stand-in for the host platform: a selected row of a list.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object pk;

    public ListSelectedRow(Object pk) {
        this.pk = pk;
    }

    public Object getPrimaryKeyValue() {
        return pk;
    }
}
