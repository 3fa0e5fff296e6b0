/*
 * Runs raw SQL against a routed database: a batch of statements inside its own fresh transaction,
 * and a one-row probe that reports whether a table holds any rows.
 */
package kd.bos.bal.common;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class BalDBUtil {

    public static void execSqlInNewTx(String name, DBRoute dbRoute, String... sqls) {
        // On any failure the new transaction is marked for rollback before the exception is
        // rethrown, so no statement of the batch commits.
        try (TXHandle tx = TX.requiresNew(name)) {
            try {
                for (String sql : sqls) {
                    DB.execute(dbRoute, sql);
                }
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    public static boolean hasData(DBRoute route, String field, String table){
        String sql="SELECT TOP 1 "+field+" FROM "+table;
        try(DataSet data=DB.queryDataSet("hasTpData",route,sql)){
            return data.count(field,false)>0;
        }
    }
}
