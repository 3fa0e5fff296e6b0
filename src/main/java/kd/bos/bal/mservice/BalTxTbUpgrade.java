/*
 * Moves rows out of the shared tables T_BAL_BIZ_TXS and T_BAL_ASYNC_INFO into one table per
 * balance, database by database. It then fills the empty FBAL rows of T_BAL_UPDATING using the
 * update rule design and the source entity metadata. afterExecuteSqlWithResult covers every
 * database listed in t_bal_occurred_dbs, records failures in msg and reports them as a failed
 * UpgradeResult. reUpdate covers the given database keys and sets throwEx, so the first failure is
 * rethrown. Each copy-then-delete runs in its own new transaction. msg and throwEx are instance
 * state shared by every handler and are never reset.
 */
package kd.bos.bal.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.common.QFUtil;
import kd.bos.biz.balance.model.BalTbUtil;
import kd.bos.biz.balance.model.IBalance;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.MetadataServiceHelper;

public class BalTxTbUpgrade implements IUpgradeService {
    /**
     * Failure lines appended by the handlers while throwEx is false. Any content turns the upgrade
     * result into a failure.
     */
    private final StringBuilder msg = new StringBuilder();
    private static final Log LOG = LogFactory.getLog(BalTxTbUpgrade.class);
    /**
     * Set only by reUpdate and never cleared. When true, the handlers wrap and rethrow the first
     * failure instead of recording it and moving on.
     */
    private boolean throwEx;

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        this.doUpdate();
        UpgradeResult result = new UpgradeResult();
        // A non-empty msg means at least one handler failed while the others still ran. The error
        // info is a localized prefix followed by every recorded line.
        if (msg.length() > 0) {
            result.setSuccess(false);
            String msgPrefix = ResManager.loadKDString("余额模型相关表结构自动升级有异常，可尝试重新执行或者抓取monitor异常日志反馈研发，错误信息：",
                    "BalTxTbUpgrade_0", "bos-biz-balance", new Object[0]);
            result.setErrorInfo(msgPrefix + msg);
        }
        return result;
    }

    //逐个处理发生过业务的库，再修正更新记录
    private void doUpdate() {
        // notSupported runs the scan and the DDL outside any caller transaction. The data moves
        // below open their own requiresNew transactions.
        try (TXHandle tx = TX.notSupported("handleSingleDb")) {
            try (DataSet dbs = DBUtil.queryDataSet("handleSingleDb", IBalance.BAL_DB, "select distinct fdb from t_bal_occurred_dbs")) {
                for (Row db : dbs) {
                    handleSingleDb(db.getString(0));
                }
            }
            // Runs once, after every database has been processed, and reads and writes only the
            // balance database.
            handleUpdatingRecord();
        }
    }

    public void reUpdate(Set<String> dbKeys) {
        this.throwEx = true;
        try (TXHandle tx = TX.notSupported("handleSingleDb")) {
            for (String dbKey : dbKeys) {
                handleSingleDb(dbKey);
            }
            handleUpdatingRecord();
        }
    }

    private void handleTxTb(DBRoute db, String bal) {
        try {
            // The target name is the balance entity's alias plus "_tx", so an alias t_x_bal gives
            // t_x_bal_tx. A balance number with no metadata fails here and is reported through the
            // catch below.
            String tb = MetadataServiceHelper.getDataEntityType(bal).getAlias() + "_tx";
            //1.新建
            buildTxTb(db, tb);
            //2.插入
            String addSql = "INSERT INTO " + tb + "(FTXID, FBAL, FDB, FCREATERID, FCREATETIME) " +
                    "SELECT FTXID, FBAL, FDB, FCREATERID, FCREATETIME FROM T_BAL_BIZ_TXS " +
                    "WHERE FBAL = '" + bal + "' ";
            //3.删除
            String delSql = "DELETE FROM T_BAL_BIZ_TXS WHERE FBAL = '" + bal + "' ";

            // The insert and the delete share one transaction. If either fails, the rollback
            // leaves the rows in T_BAL_BIZ_TXS. Table creation above happens outside this
            // transaction.
            try (TXHandle tx = TX.requiresNew("handleTxTb")) {
                try {
                    DBUtil.execute(db, addSql);
                    DBUtil.execute(db, delSql);
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        } catch (Throwable t) {
            String msgStr = "handleTxTb error: db = " + db.getRouteKey() + ", bal = " + bal + "\r\n";
            if (throwEx) {
                throw new RuntimeException(msgStr, t);
            } else {
                msg.append(msgStr);
                LOG.error(msgStr, t);
            }
        }
    }

    /**
     * Affects only rows whose FBAL is the empty string. Their rule IDs are resolved through
     * t_bal_updateruledesign.
     */
    private void handleUpdatingRecord() {
        List<String> ruleIds = new ArrayList<>();
        try (DataSet rules = DBUtil.queryDataSet("handleUpdatingRecord_1", IBalance.BAL_DB,
                "SELECT DISTINCT FRULEID FROM T_BAL_UPDATING WHERE FBAL = ''")) {
            for (Row row : rules) {
                ruleIds.add(row.getString(0));
            }
        }
        // Returns early because there is nothing to fill, which also avoids building an ID filter
        // from an empty list.
        if (ruleIds.isEmpty()) {
            return;
        }

        List<Object[]> params = new ArrayList<>(ruleIds.size());
        try (DataSet datas = DBUtil.queryDataSet("handleUpdatingRecord_2", IBalance.BAL_DB,
                "select fid,fbalancetablenumber,fsourceentitynumber from t_bal_updateruledesign where fid" + QFUtil.getIdsFilter(ruleIds, true))) {
            for (Row row : datas) {
                // A rule whose source entity cannot be resolved adds no parameters, so its
                // T_BAL_UPDATING rows stay unfilled.
                collectorParams(params, row);
            }
        }

        if (!params.isEmpty()) {
            try (TXHandle tx = TX.requiresNew("handleUpdatingRecord")) {
                try {
                    // Parameter order must match the placeholders: route key, balance number, app
                    // id, then rule id. The FBAL = '' guard leaves rows that are already filled
                    // untouched.
                    DBUtil.executeBatch(IBalance.BAL_DB, "UPDATE T_BAL_UPDATING SET FDB=?,FBAL=?,FAPP=? " +
                            "WHERE fruleid = ? AND FBAL = ''", params);
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * Builds one parameter row per rule from the source entity's DB route key and app id. The
     * balance number comes straight from the rule design row.
     */
    private void collectorParams(List<Object[]> params, Row row) {
        try {
            MainEntityType type = MetadataServiceHelper.getDataEntityType(row.getString("fsourceentitynumber"));
            params.add(new Object[]{type.getDBRouteKey(), row.getString("fbalancetablenumber"), type.getAppId(), row.getString("fid")});
        } catch (Throwable e) {
            String msgStr = "collectorParams error:" + row + "\r\n";
            if (throwEx) {
                throw new RuntimeException(msgStr, e);
            } else {
                msg.append(msgStr);
                LOG.error(msgStr, e);
            }
        }
    }

    /**
     * Each table is processed only when it exists in this database, so a database with just one of
     * them skips the other half.
     */
    private void handleSingleDb(String dbKey) {
        DBRoute db = DBRoute.of(dbKey);
        if (DBUtil.exitsTable(db, "T_BAL_BIZ_TXS")) {
            if (DBUtil.existColumn(db, "T_BAL_BIZ_TXS", "FPUBLISHTIME")) {
                // Both shared tables get the same p_AlterColumn call on FPUBLISHTIME before their
                // rows are moved.
                BalTbUtil.executeDDL(db, "EXEC p_AlterColumn 'T_BAL_BIZ_TXS', 'FPUBLISHTIME', 'NULL', 'NULL', '1001', 'NULL'");
            }
            try (DataSet bals = DBUtil.queryDataSet("handleSingleDb-txtb", db, "SELECT DISTINCT FBAL FROM T_BAL_BIZ_TXS")) {
                for (Row row : bals) {
                    handleTxTb(db, row.getString(0));
                }
            }
        }
        if (DBUtil.exitsTable(db, "T_BAL_ASYNC_INFO")) {
            if (DBUtil.existColumn(db, "T_BAL_ASYNC_INFO", "FPUBLISHTIME")) {
                BalTbUtil.executeDDL(db, "EXEC p_AlterColumn 'T_BAL_ASYNC_INFO', 'FPUBLISHTIME', 'NULL', 'NULL', '1001', 'NULL'");
            }
            List<String> ruleIds = new ArrayList<>();
            // The rule IDs are read from this database, but their rule design rows are read from
            // the balance database.
            try (DataSet rules = DBUtil.queryDataSet("handleSingleDb-asynctb", db, "SELECT DISTINCT FRULEID FROM T_BAL_ASYNC_INFO")) {
                for (Row row : rules) {
                    ruleIds.add(row.getString(0));
                }
            }
            if (!ruleIds.isEmpty()) {
                // Groups rule IDs by balance. For example, r1 and r2 on balance A plus r3 on B
                // give {A:[r1,r2], B:[r3]}, so handleAsyncTb runs twice. Rules with no design row
                // fall into no group, and their rows stay in T_BAL_ASYNC_INFO.
                Map<String, List<String>> balRules = new HashMap<>();
                try (DataSet datas = DBUtil.queryDataSet("handleSingleDb-asynctb_2", IBalance.BAL_DB,
                        "select fid,fbalancetablenumber from t_bal_updateruledesign where fid" + QFUtil.getIdsFilter(ruleIds, true))) {
                    for (Row data : datas) {
                        String bal = data.getString("fbalancetablenumber");
                        List<String> ruleList = balRules.computeIfAbsent(bal, k -> new ArrayList<>());
                        ruleList.add(data.getString("fid"));
                    }
                }
                for (Map.Entry<String, List<String>> entry : balRules.entrySet()) {
                    handleAsyncTb(db, entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Source rows are picked by FRULEID, not FBAL. FBAL in the "_as" table is written as the
     * constant balance number.
     */
    private void handleAsyncTb(DBRoute db, String bal, List<String> rules) {
        try {
            String tb = MetadataServiceHelper.getDataEntityType(bal).getAlias() + "_as";
            //1.新建
            buildAsyncTb(db, tb);
            //2.插入
            String fsStr = QFUtil.getIdsFilter(rules, true);
            String addSql = "INSERT INTO " + tb + "(FID, FBILLID, FRULEID, FBAL, FBILLENTITY, FOP, FDB, FCREATERID, FCREATETIME) " +
                    "SELECT FID, FBILLID, FRULEID, '" + bal + "' FBAL, FBILLENTITY, FOP, FDB, FCREATERID, FCREATETIME " +
                    "FROM T_BAL_ASYNC_INFO WHERE FRULEID " + fsStr;
            //3.删除
            String delSql = "DELETE FROM T_BAL_ASYNC_INFO WHERE FRULEID " + fsStr;
            // The copy and the delete commit or roll back together, so rows are never removed
            // without having been copied.
            try (TXHandle tx = TX.requiresNew("handleAsyncTb")) {
                try {
                    DBUtil.execute(db, addSql);
                    DBUtil.execute(db, delSql);
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        } catch (Throwable t) {
            String msgStr = "handleAsyncTb error: db = " + db.getRouteKey() + ", bal = " + bal + "\r\n";
            if (throwEx) {
                throw new RuntimeException(msgStr, t);
            } else {
                msg.append(msgStr);
                LOG.error(msgStr, t);
            }
        }
    }

    /**
     * Create statement text comes from BalTbUtil for the given table name.
     */
    private void buildAsyncTb(DBRoute db, String tb) {
        BalTbUtil.executeDDL(db, BalTbUtil.getCreateAsyncInfoTbSQL(tb));
    }

    private void buildTxTb(DBRoute db, String tb) {
        BalTbUtil.executeDDL(db, BalTbUtil.getCreateTxTbSQL(tb));
    }
}
