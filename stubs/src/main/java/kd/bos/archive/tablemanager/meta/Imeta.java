// Stand-in for the host platform: reads a table's columns and renders a CREATE TABLE with the same columns.
package kd.bos.archive.tablemanager.meta;

import java.util.List;

import kd.bos.db.DBRoute;

public interface Imeta {

    List<ColumnMeta> queryColumns(DBRoute db, String table);

    String createTableSql(String table, List<ColumnMeta> columns);
}
