// Stand-in for the host platform: one cell of a list row being rendered; a plug-in may set the text shown.
package kd.bos.entity.datamodel.events;

public class PackageDataEvent {
    private final String colKey;
    private final Object rowData;
    private Object formatValue;

    public PackageDataEvent(String colKey, Object rowData, Object value) {
        this.colKey = colKey;
        this.rowData = rowData;
        this.formatValue = value;
    }

    public String getColKey() {
        return colKey;
    }

    public Object getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}
