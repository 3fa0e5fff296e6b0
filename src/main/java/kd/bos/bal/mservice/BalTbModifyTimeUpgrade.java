/*
 * Adds a nullable FMODIFYTIME timestamp column to every active, non-template balance table listed
 * in t_bal_balanceinfo. Each row supplies the table name and, from the joined business app, its
 * database route. Rows with a blank value, or whose table is absent on its route, are skipped. The
 * column is added only when the KSQL column catalog lacks it.
 */
package kd.bos.bal.mservice;

import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

import org.apache.commons.lang3.StringUtils;

public class BalTbModifyTimeUpgrade implements IUpgradeService {

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		String sql = "SELECT B.fdbroute dbkey,A.ftablename baltb FROM t_bal_balanceinfo A"
				+ " inner join t_meta_bizapp B on A.fbizappid = B.FID where A.fsysstatus = '0' and A.fistemplate = '0'"
				+ " order by B.fdbroute";
		try (DataSet datas = DBUtil.queryDataSet("BalTbModifyTimeUpgrade", DBRoute.of("sys.meta"), sql)) {
			for (Row row : datas) {
				addModifyTimeCol(row);
			}
		}
		return new UpgradeResult();
	}

	private void addModifyTimeCol(Row row) {
		String balTb = row.getString("baltb");
		String dbkey = row.getString("dbkey");
		if (StringUtils.isAnyBlank(balTb, dbkey)) {
			return;
		}
		DBRoute db = DBRoute.of(dbkey);
		// This targets the main balance table itself, not its _sp/_tp companions, upper-cased with
		// an English locale so the existence check and catalog match use the same name.
		balTb = balTb.toUpperCase(Locale.ENGLISH);
		if (!DBUtil.exitsTable(db, balTb)) {
			return;
		}
		StringBuilder sql = new StringBuilder();
		// The IF NOT EXISTS guard lets reruns skip tables that already have the column.
		sql.append(" IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '")
			.append(balTb)
			.append("' AND KSQL_COL_NAME ='FMODIFYTIME') ");
		sql.append(" ALTER TABLE ")
			.append(balTb)
			.append(" ADD ( FMODIFYTIME TIMESTAMP NULL DEFAULT NULL ) ");
		DBUtil.execute(db, sql.toString());
	}

}
