/*
 * Makes sure the _TP companion of each active, non-template balance table exists and carries flag
 * columns, a primary key and indexes. afterExecuteSqlWithResult reads the balance list from
 * sys.meta, and createTB runs upgradeTB per row, turning any failure into a message. Processing
 * continues with the next table after a failure. An empty message buffer marks success; otherwise
 * the collected messages become the error info.
 */
package kd.bos.bal.mservice;

import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.tablemanager.meta.Imeta;
import kd.bos.archive.tablemanager.meta.MetaFactory;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

import org.apache.commons.lang3.StringUtils;

public class BalSpTbUpgrade implements IUpgradeService {

	public void upgradeTB(String bal, String balTb, String dbkey) {
		// TX.notSupported keeps this DDL out of any surrounding transaction; a blank number, table
		// name or route makes the call a no-op.
		try (TXHandle tx = TX.notSupported("BalSpTbUpgrade.createTB")) {
			if (StringUtils.isBlank(bal)) return;
			if (StringUtils.isBlank(balTb)) return;
			if (StringUtils.isBlank(dbkey)) return;
			//大写
			bal = bal.toUpperCase(Locale.ENGLISH);
			balTb = balTb.toUpperCase(Locale.ENGLISH);
			// Suffixes go on the upper-cased name, e.g. T_X gives T_X_SP and T_X_TP.
			String spTb = balTb + "_SP";
			String tpTb = balTb + "_TP";
			DBRoute db = DBRoute.of(dbkey);
			
			//_SP表不存在时不做处理
			if (!DBUtil.exitsTable(db, spTb)) {
				return;
			}
			//_TP表不存在时，按_SP表结构建立
			if (!DBUtil.exitsTable(db, tpTb)) {
				// The column layout is copied from the name
				// DBUtil.getOriginalsnapTableNameIfShardingTable returns for the _SP table.
				String tab = DBUtil.getOriginalsnapTableNameIfShardingTable(spTb);
				createTBLike(db, tpTb, tab.toUpperCase(Locale.ENGLISH));
			}
			// Rechecked after the create attempt; the DDL below runs only when _TP is present.
			if (DBUtil.exitsTable(db, tpTb)) {
				StringBuilder sql = new StringBuilder();
				// Four NOT NULL CHAR(1) flag columns defaulting to '0', each added only when the
				// KSQL column catalog lacks it.
				sql.append(" IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '")
					.append(tpTb)
					.append("' AND KSQL_COL_NAME ='FREADTYPE') ");
				sql.append(" ALTER TABLE ")
					.append(tpTb)
					.append(" ADD (FREADTYPE CHAR(1) NOT NULL DEFAULT '0') ");
				DBUtil.execute(db, sql.toString());
				
				sql = new StringBuilder();
				sql.append(" IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '")
					.append(tpTb)
					.append("' AND KSQL_COL_NAME ='FMOVETYPE') ");
				sql.append(" ALTER TABLE ")
					.append(tpTb)
					.append(" ADD (FMOVETYPE CHAR(1) NOT NULL DEFAULT '0') ");
				DBUtil.execute(db, sql.toString());
				
				sql = new StringBuilder();
				sql.append(" IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '")
					.append(tpTb)
					.append("' AND KSQL_COL_NAME ='FSYNC') ");
				sql.append(" ALTER TABLE ")
					.append(tpTb)
					.append(" ADD (FSYNC CHAR(1) NOT NULL DEFAULT '0') ");
				DBUtil.execute(db, sql.toString());
				
				sql = new StringBuilder();
				sql.append(" IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '")
					.append(tpTb)
					.append("' AND KSQL_COL_NAME ='FCOVERFLAG') ");
				sql.append(" ALTER TABLE ")
					.append(tpTb)
					.append(" ADD (FCOVERFLAG CHAR(1) NOT NULL DEFAULT '0') ");
				DBUtil.execute(db, sql.toString());
				
				sql = new StringBuilder();
				// Calls P_ALTERPK with constraint name PK_<tp table>, the table and FID; unlike
				// the other statements, it has no existence guard.
				sql.append(" EXEC P_ALTERPK 'PK_")
					.append(tpTb).append("', '").append(tpTb).append("', 'FID', '1' ");
				DBUtil.execute(db, sql.toString());
				
				sql = new StringBuilder();
				// Index names come from the balance number, not the table name, e.g. number B
				// gives IDX_B_TPKC; each index is created only when KSQL_INDEXES lacks that name.
				sql.append(" IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_")
					.append(bal).append("_TPKC') CREATE INDEX IDX_")
					.append(bal).append("_TPKC ON ")
					.append(tpTb).append(" ( FKEYCOL ) ");
				DBUtil.execute(db, sql.toString());
				
				sql = new StringBuilder();
				sql.append(" IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_")
					.append(bal).append("_TPBID') CREATE INDEX IDX_")
					.append(bal).append("_TPBID ON ")
					.append(tpTb).append(" ( FBILLID ) ");
				DBUtil.execute(db, sql.toString());
				
				sql = new StringBuilder();
				sql.append(" IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_")
					.append(bal).append("_TPEID') CREATE INDEX IDX_")
					.append(bal).append("_TPEID ON ")
					.append(tpTb).append(" ( FENTRYID ) ");
				DBUtil.execute(db, sql.toString());
				
				sql = new StringBuilder();
				sql.append(" IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_")
					.append(bal).append("_TPUT') CREATE INDEX IDX_")
					.append(bal).append("_TPUT ON ")
					.append(tpTb).append(" ( FUPDATETIME ) ");
				DBUtil.execute(db, sql.toString());
				
				sql = new StringBuilder();
				sql.append(" IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_")
					.append(bal).append("_TPBNO') CREATE INDEX IDX_")
					.append(bal).append("_TPBNO ON ")
					.append(tpTb).append(" ( FBILLNO ) ");
				DBUtil.execute(db, sql.toString());
			}
		}
	}
	
	/**
	 * Any Throwable is logged and returned as BalLogUtil.parseMsg(e, 2000); null means the row
	 * succeeded.
	 */
	private String createTB(Row row) {
		try {
			upgradeTB(row.getString("bal"), row.getString("baltb"), row.getString("dbkey"));
		} catch (Throwable e) {
			BalLogUtil.error("BalSpTbUpgrade.createTB ERROR ", e);
			return BalLogUtil.parseMsg(e, 2000);
		} 
		return null;
	}
	
	/**
	 * The route's Imeta builds CREATE TABLE SQL for tb from likeTb's columns, which is wrapped by
	 * ArchiveUtil.wrapSQL and executed on that route.
	 */
	public void createTBLike(DBRoute db, String tb, String likeTb) {
		Imeta meta = MetaFactory.getMeta(db);
		String createTableSql = meta.createTableSql(tb, meta.queryColumns(db, likeTb));
		DBUtil.execute(db, ArchiveUtil.wrapSQL(createTableSql, true, true));
	}

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		StringBuilder msgs = updateBalTpTb();
		UpgradeResult result = new UpgradeResult();
		if (msgs.length() == 0) {
			result.setSuccess(true);
		} else {
			result.setSuccess(false);
			result.setErrorInfo(msgs.toString());
		}
		return result;
	}
	
	private StringBuilder updateBalTpTb() {
		StringBuilder msgs = new StringBuilder();
		String sql = "SELECT B.fdbroute dbkey,A.ftablename baltb,A.fnumber bal FROM t_bal_balanceinfo A"
				+ " inner join t_meta_bizapp B on A.fbizappid = B.FID where A.fsysstatus = '0' and A.fistemplate = '0'"
				+ " order by B.fdbroute";
		try (DataSet datas = DBUtil.queryDataSet("BalSpTbUpgrade", DBRoute.of("sys.meta"), sql)) {
			for (Row row : datas) {
				String msg = createTB(row);
				// Each failed row adds a bal/baltb/dbkey header line and then its message,
				// separated by CRLF.
				if (msg != null) {
					msgs.append(String.format("bal=%s,baltb=%s,dbkey=%s", 
						row.get("bal"), row.get("baltb"), row.get("dbkey")))
						.append("\r\n").append(msg).append("\r\n");
				}
			}
		}
		return msgs;
	}
}
