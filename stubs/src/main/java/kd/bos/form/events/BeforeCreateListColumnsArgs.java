// Stand-in for the host platform: the columns of a list while it is built (a live list plug-ins may add to).
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient List<IListColumn> columns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> columns) {
        super(source);
        this.columns = columns;
    }

    public List<IListColumn> getListColumns() {
        return columns;
    }

    /** The column of a key; null when the list has none. */
    public IListColumn getListColumn(String key) {
        for (IListColumn col : columns) {
            if (col.getKey().equals(key)) {
                return col;
            }
        }
        return null;
    }
}
