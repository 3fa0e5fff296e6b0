/*
 * Adds nullable FCREATETIME and FMOVETIME timestamp columns to the _sp and _tp companions of every
 * active, non-template balance table in t_bal_balanceinfo, queried on the sys.meta route. Each row
 * takes its database route from the joined business app. A column is added only when the KSQL
 * column catalog lacks it, so a rerun adds nothing twice.
 */
package kd.bos.bal.mservice;

import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

import org.apache.commons.lang3.StringUtils;

public class BalSpTbMoveTimeUpgrade implements IUpgradeService {

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		String sql = "SELECT B.fdbroute dbkey,A.ftablename baltb FROM t_bal_balanceinfo A"
				+ " inner join t_meta_bizapp B on A.fbizappid = B.FID where A.fsysstatus = '0' and A.fistemplate = '0'"
				+ " order by B.fdbroute";
		try (DataSet datas = DBUtil.queryDataSet("BalSpTbMoveTimeUpgrade", DBRoute.of("sys.meta"), sql)) {
			for (Row row : datas) {
				addTimeCol(row);
			}
		}
		return new UpgradeResult();
	}

	private void addTimeCol(Row row) {
		String balTb = row.getString("baltb");
		String dbkey = row.getString("dbkey");
		// Rows missing the table name or the route are skipped.
		if (StringUtils.isAnyBlank(balTb, dbkey)) {
			return;
		}
		DBRoute db = DBRoute.of(dbkey);
		addCol4Tb(balTb + "_sp", db);
		addCol4Tb(balTb + "_tp", db);
	}
	
	private void addCol4Tb(String tb, DBRoute db) {
		// Upper-cased with an English locale before the existence check and the catalog
		// comparison; an absent table is skipped.
		tb = tb.toUpperCase(Locale.ENGLISH);
		if (!DBUtil.exitsTable(db, tb)) {
			return;
		}
		StringBuilder sql = new StringBuilder();
		// The IF NOT EXISTS guard makes the ALTER run only when the column is missing.
		sql.append(" IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '")
			.append(tb)
			.append("' AND KSQL_COL_NAME ='FCREATETIME') ");
		sql.append(" ALTER TABLE ")
			.append(tb)
			.append(" ADD ( FCREATETIME TIMESTAMP NULL DEFAULT NULL ) ");
		DBUtil.execute(db, sql.toString());
		
		sql = new StringBuilder();
		sql.append(" IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '")
			.append(tb)
			.append("' AND KSQL_COL_NAME ='FMOVETIME') ");
		sql.append(" ALTER TABLE ")
			.append(tb)
			.append(" ADD ( FMOVETIME TIMESTAMP NULL DEFAULT NULL ) ");
		DBUtil.execute(db, sql.toString());
	}
}
