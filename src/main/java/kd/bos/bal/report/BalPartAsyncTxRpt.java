/*
 * Report data source that lists transaction records of balance tables across databases. query
 * selects balance-table/database pairs of type 2, optionally narrowed by balance table and
 * database keys, and buildDataSet unions one query per pair.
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

public class BalPartAsyncTxRpt extends AbstractReportListDataPlugin {

    private DataSet getEmpty() {
        return Algo.create("BalAllAsyncBillRpt.getEmpty").createDataSet(Collections.emptyList(), new RowMeta(new Field[0]));
    }

    @Override
    public DataSet query(ReportQueryParam rqp, Object o) throws Throwable {
        BalPartAsyncTxRptParam param = (BalPartAsyncTxRptParam) rqp.getCustomParam().get(BalPartAsyncTxRptParam.class.getName());

        String balName = param.getBal();
        String[] dbKeys = param.getDbKeys();

        QFilter fs = new QFilter("type", "=", "2");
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
        return this.buildDataSet(infos);
    }

    private DataSet buildDataSet(Set<OccDBInfo> infos) {
        List<DataSet> datas = new ArrayList<>(infos.size());
        for (OccDBInfo info : infos) {
            datas.add(getDataSet(BalanceTB.getBalanceTB(info.balName), info.occDb));
        }
        // No pairs gives an empty data set with no columns, since the union below needs at least
        // one data set.
        if (infos.isEmpty()) {
            return getEmpty();
        }
        DataSet data = datas.remove(0);
        return datas.isEmpty() ? data : data.union(datas.toArray(new DataSet[0]));
    }

    private DataSet getDataSet(BalanceTB bal, String dbKey) {
        DBRoute db = DBRoute.of(dbKey);
        // Each pair returns at most 10000 rows ordered by transaction id, tagged with its database
        // key so unioned rows show their source database; no further filter applies.
        String sql =
                " SELECT TOP 10000 "
                        + "FTXID TXID,"
                        + "fbal BAL,"
                        + "FXDBFLAG XDBFLAG,"
                        + "FCREATERID CREATER,"
                        + "FCREATETIME CREATETIME,"
                        + "FPUBLISHTIME PUBLISHTIME, '" + dbKey + "' dbkey FROM " + bal.getOrCreateTxTb(db)
                        + " ORDER BY FTXID ASC";
        return DB.queryDataSet("getDataSet", db, sql);
    }
}
