/*
 * Package-private wrappers that forward each call unchanged to the same-named static method of
 * kd.bos.db.DB. The upgrade code in this package runs its queries, statements, batch updates and
 * table and column existence checks through them, always passing an explicit DBRoute.
 */
package kd.bos.bal.mservice;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class DBUtil {
    static boolean execute(DBRoute dbRoute, String sql) {
        return DB.execute(dbRoute, sql);
    }

    static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql) {
        return DB.queryDataSet(algoKey, dbRoute, sql);
    }

    static int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList) {
        return DB.executeBatch(dbRoute, sql, paramsList);
    }

    static boolean exitsTable(DBRoute dbRoute, String tableName) {
        return DB.exitsTable(dbRoute, tableName);
    }

    static boolean existColumn(DBRoute dbRoute, String tableName, String columnName) {
        return DB.existColumn(dbRoute, tableName, columnName);
    }

    static String getOriginalsnapTableNameIfShardingTable(String tb) {
        return DB.getOriginalsnapTableNameIfShardingTable(tb);
    }
}
