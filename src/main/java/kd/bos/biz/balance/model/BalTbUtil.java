/*
 * Builds arrays of DDL statements that create tables only when they are absent, then runs such an
 * array through executeDDL inside a fresh transaction. Each builder upper-cases the given table
 * name once, so the existence check, CREATE TABLE, the P_ALTERPK call and every index name all use
 * the same spelling. The statements in an array must run in array order, because the key and index
 * statements refer to the table that the first statement creates. Callers pass one builder's
 * result as the varargs of executeDDL, together with the route of the target database.
 */
package kd.bos.biz.balance.model;

import java.util.Locale;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * 生成建表语句并执行
 */
public class BalTbUtil {

    /**
     * Builds a table whose only column is FKEYCOL, which is passed to P_ALTERPK as the key column
     * under the name PK_<table>.
     */
    static String[] getCreateUpdateLockTbSQL(String updateLockTb) {
        // Locale.ENGLISH keeps case mapping independent of the server locale, so the name compared
        // with KSQL_TABNAME is stable; e.g. "t_x" becomes "T_X" and the key is named "PK_T_X".
        updateLockTb = updateLockTb.toUpperCase(Locale.ENGLISH);
        return new String[] { "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + updateLockTb + "')  "
                + "CREATE TABLE " + updateLockTb + " ("
                        + "\tFKEYCOL VARCHAR(50) NOT NULL DEFAULT ' ' "
                        + ") ",
                "EXEC P_ALTERPK 'PK_" + updateLockTb + "', '" + updateLockTb + "', 'FKEYCOL', '1' " };
    }

    /**
     * Same shape as the single-column table, plus FID and an NCLOB FCOLBACK column and a
     * non-unique index on FID.
     */
    static String[] getCreateColBackSQL(String tb) {
        tb = tb.toUpperCase(Locale.ENGLISH);
        return new String[] { "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + tb + "')  "
                + "CREATE TABLE " + tb + " ("
                + "\tFKEYCOL VARCHAR(50) NOT NULL DEFAULT ' ',"
                + "\tFID BIGINT NOT NULL DEFAULT '0',"
                + "\tFCOLBACK NCLOB  "
                + ") ",
                "EXEC P_ALTERPK 'PK_" + tb + "', '" + tb + "', 'FKEYCOL', '1' ",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_"+tb+"_FCT') CREATE INDEX IDX_"+tb+"_FCT ON "+tb+" (FID) " };
    }

    /**
     * Builds a table keyed on FTXID with an index on FPUBLISHTIME; the index suffix _FCT is the
     * same as in getCreateColBackSQL, and the embedded table name keeps the index names apart.
     */
    public static String[] getCreateTxTbSQL(String txTb) {
        txTb = txTb.toUpperCase(Locale.ENGLISH);
        return new String[] { "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + txTb + "') "
                + "CREATE TABLE " + txTb + " ("
                + " FTXID BIGINT NOT NULL DEFAULT '0',"
                + "FBAL VARCHAR(36) NOT NULL DEFAULT ' ',"
                + "FDB VARCHAR(20) NOT NULL DEFAULT ' ',"
                + "FXDBFLAG INT NOT NULL DEFAULT '0',"
                + "FCREATERID BIGINT NOT NULL DEFAULT '0',"
                + "FCREATETIME TIMESTAMP NULL DEFAULT NULL,"
                + "FPUBLISHTIME TIMESTAMP NULL DEFAULT NULL) ",
                "EXEC P_ALTERPK 'PK_" + txTb + "', '" + txTb + "', 'FTXID', '1' ",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_"+txTb+"_FCT') CREATE INDEX IDX_"+txTb+"_FCT ON "+txTb+" ( FPUBLISHTIME) " };
    }

    /**
     * Uses the same column layout as getCreateAsyncInfoTbSQL, but keys on FID with non-unique
     * indexes on FBILLID and FCREATETIME only, so duplicate bill/rule pairs are accepted.
     */
    public static String[] getCreateTempAsyncInfoTbSQL(String tempAsyncInfoTb) {
        tempAsyncInfoTb = tempAsyncInfoTb.toUpperCase(Locale.ENGLISH);
        return new String[] { "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + tempAsyncInfoTb + "') "
                + "CREATE TABLE " + tempAsyncInfoTb + " ("
                + " FID BIGINT NOT NULL DEFAULT '0',"
                + "FBILLID BIGINT NOT NULL DEFAULT '0',"
                + "FRULEID VARCHAR(36) NOT NULL DEFAULT ' ',"
                + "FBAL VARCHAR(36) NOT NULL DEFAULT ' ',"
                + "FBILLENTITY VARCHAR(36) NOT NULL DEFAULT ' ',"
                + "FOP VARCHAR(36) NOT NULL DEFAULT ' ',"
                + "FDB VARCHAR(20) NOT NULL DEFAULT ' ',"
                + "FXDBFLAG INT NOT NULL DEFAULT '0',"
                + "FCREATERID BIGINT NOT NULL DEFAULT '0',"
                + "FCREATETIME TIMESTAMP NULL DEFAULT NULL,"
                + "FPUBLISHTIME TIMESTAMP NULL DEFAULT NULL) ",
                "EXEC P_ALTERPK 'PK_" + tempAsyncInfoTb + "', '" + tempAsyncInfoTb + "', 'FID', '1' ",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_"+tempAsyncInfoTb+"_BI') CREATE INDEX IDX_"+tempAsyncInfoTb+"_BI ON "+tempAsyncInfoTb+" ( FBILLID ) ",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_"+tempAsyncInfoTb+"_CT') CREATE INDEX IDX_"+tempAsyncInfoTb+"_CT ON "+tempAsyncInfoTb+" ( FCREATETIME ) " };
    }

    /**
     * The unique index on (FBILLID, FRULEID) makes a second row for the same bill and rule pair
     * fail once the index exists.
     */
    public static String[] getCreateAsyncInfoTbSQL(String asyncInfoTb){
        asyncInfoTb = asyncInfoTb.toUpperCase(Locale.ENGLISH);
        return new String[] { "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + asyncInfoTb + "') "
                + "CREATE TABLE " + asyncInfoTb + " ("
                + " FID BIGINT NOT NULL DEFAULT '0',"
                + "FBILLID BIGINT NOT NULL DEFAULT '0',"
                + "FRULEID VARCHAR(36) NOT NULL DEFAULT ' ',"
                + "FBAL VARCHAR(36) NOT NULL DEFAULT ' ',"
                + "FBILLENTITY VARCHAR(36) NOT NULL DEFAULT ' ',"
                + "FOP VARCHAR(36) NOT NULL DEFAULT ' ',"
                + "FDB VARCHAR(20) NOT NULL DEFAULT ' ',"
                + "FXDBFLAG INT NOT NULL DEFAULT '0',"
                + "FCREATERID BIGINT NOT NULL DEFAULT '0',"
                + "FCREATETIME TIMESTAMP NULL DEFAULT NULL,"
                + "FPUBLISHTIME TIMESTAMP NULL DEFAULT NULL) ",
                "EXEC P_ALTERPK 'PK_" + asyncInfoTb + "', '" + asyncInfoTb + "', 'FID', '1' ",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_"+asyncInfoTb+"_BR') CREATE UNIQUE INDEX IDX_"+asyncInfoTb+"_BR ON "+asyncInfoTb+" ( FBILLID, FRULEID) ",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_"+asyncInfoTb+"_PT') CREATE INDEX IDX_"+asyncInfoTb+"_PT ON "+asyncInfoTb+" ( FPUBLISHTIME) ",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_"+asyncInfoTb+"_CT') CREATE INDEX IDX_"+asyncInfoTb+"_CT ON "+asyncInfoTb+" ( FCREATETIME) " };
    }

    /**
     * Runs the statements in order in a requiresNew transaction, so they are not part of the
     * caller's transaction; the first failing statement stops the rest and its error is rethrown.
     */
    public static void executeDDL(DBRoute db, String... sqls) {
        try (TXHandle tx = TX.requiresNew("executeDDL")) {
            for (String sql : sqls) {
                executeSingleSql(db, sql);
            }
        }
    }

    private static void executeSingleSql(DBRoute db, String sql) {
        DB.execute(db, sql);
    }

}
