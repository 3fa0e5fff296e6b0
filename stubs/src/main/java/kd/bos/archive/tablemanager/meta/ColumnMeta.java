// Stand-in for the host platform: definition of one table column (name, SQL type, nullability, default).
package kd.bos.archive.tablemanager.meta;

public class ColumnMeta {

    final String name;
    final String type;
    final boolean nullable;
    final String defaultValue;

    ColumnMeta(String name, String type, boolean nullable, String defaultValue) {
        this.name = name;
        this.type = type;
        this.nullable = nullable;
        this.defaultValue = defaultValue;
    }
}
