/*
 * Report data source that lists async bill records of balance tables across databases. query reads
 * the custom parameter into the param field and selects balance-table/database pairs of type 1,
 * optionally narrowed by balance table and database keys. buildDataSet then queries each pair and
 * unions the results. Each table query returns at most 10000 rows, tagged with the database key
 * and a table status of 1 for the async info table or 2 for the temp one. buildWhere reads the
 * param field, so it works only after query has set it.
 */
package kd.bos.bal.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.bal.common.BalUtil;
import kd.bos.bal.common.OccDBInfo;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

public class BalAllAsyncBillRpt extends AbstractReportListDataPlugin {

    /**
     * Set on each query call and read by buildWhere, so it holds the parameter of the latest query
     * on this instance.
     */
    private BalAllAsyncBillRptParam param;

    private DataSet getEmpty() {
        return Algo.create("BalAllAsyncBillRpt.getEmpty").createDataSet(Collections.emptyList(), new RowMeta(new Field[0]));
    }

    /**
     * The bill entity and operation filters are joined with AND, and single quotes are doubled, so
     * bill a'b becomes FBILLENTITY = 'a''b'. With neither filter a single space is returned, which
     * keeps the table name and ORDER BY apart in the SQL.
     */
    private String buildWhere() {
        List<String> wheres = new ArrayList<>();

        String bill = param.getBill();
        if (StringUtils.isNotBlank(bill)) {
            wheres.add(" FBILLENTITY = '" + bill.replace("'", "''") + "' ");
        }

        String op = param.getOp();
        if (StringUtils.isNotBlank(op)) {
            wheres.add(" FOP = '" + op.replace("'", "''") + "' ");
        }

        if (wheres.isEmpty()) {
            return " ";
        }
        return " WHERE " + String.join(" AND ", wheres);
    }

    @Override
    public DataSet query(ReportQueryParam rqp, Object o) throws Throwable {
        param = (BalAllAsyncBillRptParam) rqp.getCustomParam().get(BalAllAsyncBillRptParam.class.getName());

        String balName = param.getBal();
        String[] dbKeys = param.getDbKeys();

        QFilter fs = new QFilter("type", "=", "1");
        if (StringUtils.isNotBlank(balName)) {
            fs.and("bal", "=", balName);
        }

        Set<OccDBInfo> infos;
        // With explicit database keys the filter also limits db and getOccDBInfo is used; without
        // them the getOccDBInfoWithBalDb variant is used.
        if (dbKeys != null) {
            fs.and("db", "in", dbKeys);
            infos = BalUtil.getOccDBInfo(fs);
        } else {
            infos = BalUtil.getOccDBInfoWithBalDb(fs);
        }
        return this.buildDataSet(infos, buildWhere(), param.getTbStatus());
    }

    private DataSet buildDataSet(Set<OccDBInfo> infos, String where, String tbStatus) {
        List<DataSet> datas = new ArrayList<>(infos.size());
        for (OccDBInfo info : infos) {
            datas.add(getDataSet(BalanceTB.getBalanceTB(info.balName), info.occDb, where, tbStatus));
        }
        // No pairs gives an empty data set with no columns, since the union below needs at least
        // one data set.
        if (infos.isEmpty()) {
            return getEmpty();
        }
        // The first data set is unioned with all the rest; a single pair is returned as is.
        DataSet data = datas.remove(0);
        return datas.isEmpty() ? data : data.union(datas.toArray(new DataSet[0]));
    }

    private DataSet getDataSet(BalanceTB bal, String dbKey, String where, String tbStatus) {
        DBRoute db = DBRoute.of(dbKey);
        String selectStr = "SELECT TOP 10000 "
                + "FID ID,"
                + "FBILLID BILLID,"
                + "FRULEID UPDATERULE,"
                + "FBAL BAL, "
                + "FBILLENTITY BILLENTITY,"
                + "FOP OP,"
                + "FXDBFLAG XDBFLAG,"
                + "FCREATERID CREATER,"
                + "FCREATETIME CREATETIME,"
                + "FPUBLISHTIME PUBLISHTIME";
        // Status 1 reads only the async info table and 2 only the temp table; any other value,
        // null included, reads both and unions them, which can give up to 20000 rows per pair.
        if ("1".equals(tbStatus)) {
            String sql = selectStr + " , '" + dbKey + "' dbkey , '1' tbstatus FROM " + bal.getOrCreateAsyncInfoTb(db)
                    + where
                    + " ORDER BY FID ASC";
            return DB.queryDataSet("getDataSet", db, sql);
        } else if ("2".equals(tbStatus)) {
            String sql = selectStr + " , '" + dbKey + "' dbkey , '2' tbstatus FROM " + bal.getOrCreateTempAsyncInfoTb(db)
                    + where
                    + " ORDER BY FID ASC";
            return DB.queryDataSet("getDataSet", db, sql);
        } else {
            String sql01 = selectStr + " , '" + dbKey + "' dbkey , '1' tbstatus FROM " + bal.getOrCreateAsyncInfoTb(db)
                    + where
                    + " ORDER BY FID ASC";
            String sql02 = selectStr + " , '" + dbKey + "' dbkey , '2' tbstatus FROM " + bal.getOrCreateTempAsyncInfoTb(db)
                    + where
                    + " ORDER BY FID ASC";

            DataSet dt01 = DB.queryDataSet("getDataSet_01", db, sql01);
            DataSet dt02 = DB.queryDataSet("getDataSet_02", db, sql02);
            return dt01.union(dt02);
        }
    }
}
