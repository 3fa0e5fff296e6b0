// Stand-in for the host platform: table metadata of the database behind a route, read from INFORMATION_SCHEMA.
package kd.bos.archive.tablemanager.meta;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class MetaFactory {

    /**
     * The route is ignored, so every route gets the same reader of INFORMATION_SCHEMA in the
     * current schema, while the platform picks the metadata reader for the route's database type.
     */
    public static Imeta getMeta(DBRoute route) {
        return new Imeta() {
            @Override
            public List<ColumnMeta> queryColumns(DBRoute db, String table) {
                List<ColumnMeta> columns = new ArrayList<>();
                String sql = "SELECT COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE, "
                        + "IS_NULLABLE, COLUMN_DEFAULT FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = CURRENT_SCHEMA "
                        + "AND UPPER(TABLE_NAME) = ? ORDER BY ORDINAL_POSITION";
                try (DataSet rows = DB.queryDataSet("MetaFactory", db, sql, new Object[] {table.toUpperCase()})) {
                    for (Row row : rows) {
                        String type = row.getString("data_type");
                        if (type.startsWith("CHARACTER VARYING")) {
                            type = "VARCHAR(" + row.getLong("character_maximum_length") + ")";
                        } else if ("CHARACTER".equals(type)) {
                            type = "CHAR(" + row.getLong("character_maximum_length") + ")";
                        } else if ("NUMERIC".equals(type) || "DECIMAL".equals(type)) {
                            type = "DECIMAL(" + row.getLong("numeric_precision") + "," + row.getLong("numeric_scale") + ")";
                        }
                        columns.add(new ColumnMeta(row.getString("column_name"), type,
                                "YES".equals(row.getString("is_nullable")), row.getString("column_default")));
                    }
                }
                return columns;
            }

            @Override
            public String createTableSql(String table, List<ColumnMeta> columns) {
                StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table).append(" (");
                for (int i = 0; i < columns.size(); i++) {
                    ColumnMeta col = columns.get(i);
                    sql.append(i > 0 ? ", " : "").append(col.name).append(' ').append(col.type);
                    if (col.defaultValue != null) {
                        sql.append(" DEFAULT ").append(col.defaultValue);
                    }
                    sql.append(col.nullable ? "" : " NOT NULL");
                }
                return sql.append(')').toString();
            }
        };
    }
}
