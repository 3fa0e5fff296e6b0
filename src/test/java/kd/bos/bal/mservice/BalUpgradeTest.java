package kd.bos.bal.mservice;

import static kd.bos.bal.BalTestApp.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bal.BalTestApp;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * The upgrade services run as the platform runs them at deployment, on tables in their old shape:
 * balance tables of the application "upgapp" (one active, one template, one without tables) and the
 * legacy shared tables of the sample application; each run twice.
 */
class BalUpgradeTest {

	private static final String PREFIX = "余额模型相关表结构自动升级有异常，可尝试重新执行或者抓取monitor异常日志反馈研发，错误信息：";

	@BeforeAll
	static void oldShapes() {
		sql("INSERT INTO t_meta_bizapp (fid, fdbroute) VALUES ('upgapp', 'upgdb')");
		sql("INSERT INTO t_bal_balanceinfo (fid, fnumber, ftablename, fbizappid, fsysstatus, fistemplate) VALUES"
				+ " ('upg_old', 'upg_old', 't_upg_old', 'upgapp', '0', '0'), ('upg_tpl', 'upg_tpl', 't_upg_tpl', 'upgapp', '0', '1'),"
				+ " ('upg_none', 'upg_none', 't_upg_none', 'upgapp', '0', '0')");
		for (String tb : new String[] {"t_upg_old", "t_upg_tpl"}) {
			sql("CREATE TABLE " + tb + " (fid BIGINT NOT NULL PRIMARY KEY, fkeycol VARCHAR(50) DEFAULT ' ', fqty DECIMAL(23,10) DEFAULT 0)");
			sql("CREATE TABLE " + tb + "_sp (fid BIGINT NOT NULL PRIMARY KEY, fkeycol VARCHAR(50) DEFAULT ' ', fbillid BIGINT DEFAULT 0,"
					+ " fentryid BIGINT DEFAULT 0, fupdatetime BIGINT DEFAULT 0, fbillno VARCHAR(100) DEFAULT ' ', fqty DECIMAL(23,10) DEFAULT 0)");
		}
	}

	@AfterAll
	static void dropOldShapes() {
		sql("DELETE FROM t_bal_balanceinfo WHERE fbizappid = 'upgapp'");
		sql("DELETE FROM t_meta_bizapp WHERE fid = 'upgapp'");
		sql("DROP TABLE IF EXISTS t_upg_old, t_upg_old_sp, t_upg_old_tp, t_upg_tpl, t_upg_tpl_sp");
	}

	@Test
	void sparseSeqColumnsAreLowerCased() {
		sql("INSERT INTO T_BAL_SPARSE_SEQ (fid, fsparsecol) VALUES (9101, 'FID'), (9102, 'FEntryId'), (9103, 'fid'), (9104, NULL)");
		try {
			for (int i = 0; i < 2; i++) {
				assertTrue(upgrade(new BalSparseSeqUpgrade()).isSuccess());
				assertEquals(Arrays.asList("9101|fid", "9102|fentryid", "9103|fid", "9104|null"),
						rows("SELECT fid, fsparsecol FROM T_BAL_SPARSE_SEQ WHERE fid BETWEEN 9101 AND 9104 ORDER BY fid"));
			}
		} finally {
			sql("DELETE FROM T_BAL_SPARSE_SEQ WHERE fid BETWEEN 9101 AND 9104");
		}
	}

	@Test
	void modifyTimeIsAddedToActiveBalanceTablesOnly() {
		for (int i = 0; i < 2; i++) {
			assertTrue(upgrade(new BalTbModifyTimeUpgrade()).isSuccess());
		}
		assertTrue(columns("T_UPG_OLD").contains("FMODIFYTIME|YES"));
		assertFalse(columns("T_UPG_TPL").contains("FMODIFYTIME|YES"));
	}

	@Test
	void createAndMoveTimesAreAddedToSnapshotTables() {
		for (int i = 0; i < 2; i++) {
			assertTrue(upgrade(new BalSpTbMoveTimeUpgrade()).isSuccess());
		}
		assertTrue(columns("T_UPG_OLD_SP").containsAll(Arrays.asList("FCREATETIME|YES", "FMOVETIME|YES")));
		assertFalse(columns("T_UPG_TPL_SP").contains("FCREATETIME|YES"));
	}

	@Test
	void tpTableIsCreatedLikeSnapshotTableWithFlagsKeyAndIndexes() {
		for (int i = 0; i < 2; i++) {
			assertTrue(upgrade(new BalSpTbUpgrade()).isSuccess());
		}
		List<String> expected = new ArrayList<>(columns("T_UPG_OLD_SP"));
		expected.addAll(Arrays.asList("FREADTYPE|NO", "FMOVETYPE|NO", "FSYNC|NO", "FCOVERFLAG|NO"));
		assertEquals(expected, columns("T_UPG_OLD_TP"));
		assertEquals(Collections.singletonList("PK_T_UPG_OLD_TP|FID"), rows("SELECT c.constraint_name, k.column_name"
				+ " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS c JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE k"
				+ " ON k.constraint_name = c.constraint_name WHERE c.table_name = 'T_UPG_OLD_TP' AND c.constraint_type = 'PRIMARY KEY'"));
		assertEquals(Arrays.asList("IDX_UPG_OLD_TPBID|FBILLID", "IDX_UPG_OLD_TPBNO|FBILLNO", "IDX_UPG_OLD_TPEID|FENTRYID",
				"IDX_UPG_OLD_TPKC|FKEYCOL", "IDX_UPG_OLD_TPUT|FUPDATETIME"), rows("SELECT index_name, column_name"
				+ " FROM INFORMATION_SCHEMA.INDEX_COLUMNS WHERE table_name = 'T_UPG_OLD_TP' AND index_name LIKE 'IDX_%' ORDER BY 1"));
		assertFalse(DB.exitsTable(DBRoute.meta, "T_UPG_TPL_TP"));
		assertFalse(DB.exitsTable(DBRoute.meta, "T_UPG_NONE_TP"));
	}

	/** An old _tp keeps its rows, which get the flags' default; one that cannot be keyed fails on its own. */
	@Test
	void oldTpTableIsCompletedAndAFailingTableIsReported() {
		sql("INSERT INTO t_bal_balanceinfo (fid, fnumber, ftablename, fbizappid, fsysstatus, fistemplate)"
				+ " VALUES ('upg_dup', 'upg_dup', 't_upg_dup', 'upgapp', '0', '0')");
		sql("CREATE TABLE t_upg_dup_sp (fid BIGINT NOT NULL, fkeycol VARCHAR(50), fbillid BIGINT, fentryid BIGINT,"
				+ " fupdatetime BIGINT, fbillno VARCHAR(100))");
		sql("CREATE TABLE t_upg_dup_tp (fid BIGINT NOT NULL, fkeycol VARCHAR(50), fbillid BIGINT, fentryid BIGINT,"
				+ " fupdatetime BIGINT, fbillno VARCHAR(100))");
		sql("INSERT INTO t_upg_dup_tp (fid, fkeycol) VALUES (1, 'k1'), (1, 'k2')");
		try {
			UpgradeResult result = upgrade(new BalSpTbUpgrade());
			assertFalse(result.isSuccess());
			assertTrue(result.getErrorInfo().startsWith("bal=upg_dup,baltb=t_upg_dup,dbkey=upgdb\r\n"), result.getErrorInfo());
			assertFalse(result.getErrorInfo().contains("upg_old"));
			assertEquals(Arrays.asList("k1|0|0|0|0", "k2|0|0|0|0"),
					rows("SELECT fkeycol, freadtype, fmovetype, fsync, fcoverflag FROM t_upg_dup_tp ORDER BY fkeycol"));
			assertTrue(DB.exitsTable(DBRoute.meta, "T_UPG_OLD_TP"));
		} finally {
			sql("DELETE FROM t_bal_balanceinfo WHERE fid = 'upg_dup'");
			sql("DROP TABLE t_upg_dup_sp, t_upg_dup_tp");
		}
	}

	@Test
	void legacySharedTablesAreSplitPerBalanceTable() throws Exception {
		legacyTables();
		try {
			sql("INSERT INTO T_BAL_BIZ_TXS VALUES (9201, 'baltest_inv', 'baltest', 7, '2024-01-01 10:00:00', '2024-01-01 10:00:01'),"
					+ " (9202, 'baltest_invper', 'baltest', 7, '2024-01-01 10:00:00', '2024-01-01 10:00:01'),"
					+ " (9203, 'baltest_inv', 'baltest', 7, '2024-01-02 10:00:00', '2024-01-02 10:00:01')");
			sql("INSERT INTO T_BAL_ASYNC_INFO VALUES (9301, 9401, 'baltest_inv_r1', 'baltest_bill', 'audit', 'baltest', 7, '2024-01-01 10:00:00', '2024-01-01 10:00:01'),"
					+ " (9302, 9401, 'baltest_invper_r1', 'baltest_bill', 'audit', 'baltest', 7, '2024-01-01 10:00:00', '2024-01-01 10:00:01'),"
					+ " (9303, 9402, 'gone_rule', 'baltest_bill', 'audit', 'baltest', 7, '2024-01-01 10:00:00', '2024-01-01 10:00:01')");
			sql("INSERT INTO T_BAL_UPDATING (FID, FBILLID, FRULEID, FBILLENTITY, FTXID) VALUES (9501, 9401, 'baltest_inv_r1', 'baltest_bill', 9201),"
					+ " (9502, 9401, 'baltest_invper_r1', 'baltest_bill', 9202)");
			for (int i = 0; i < 2; i++) {
				assertTrue(upgrade(new BalTxTbUpgrade()).isSuccess());
				assertEquals(Arrays.asList("9201|baltest_inv|baltest|7|null", "9203|baltest_inv|baltest|7|null"),
						rows("SELECT ftxid, fbal, fdb, fcreaterid, fpublishtime FROM t_baltest_inv_tx WHERE ftxid > 9200 ORDER BY ftxid"));
				assertEquals(Collections.singletonList("9202|baltest_invper"),
						rows("SELECT ftxid, fbal FROM t_baltest_invper_tx WHERE ftxid > 9200"));
				assertEquals(Collections.singletonList("9301|9401|baltest_inv_r1|baltest_inv|baltest_bill|audit|baltest"),
						rows("SELECT fid, fbillid, fruleid, fbal, fbillentity, fop, fdb FROM t_baltest_inv_as WHERE fid > 9300"));
				assertEquals(Collections.singletonList("9302|baltest_invper"),
						rows("SELECT fid, fbal FROM t_baltest_invper_as WHERE fid > 9300"));
				assertEquals(Collections.emptyList(), rows("SELECT ftxid FROM T_BAL_BIZ_TXS"));
				assertEquals(Collections.singletonList("9303"), rows("SELECT fid FROM T_BAL_ASYNC_INFO"));
				assertEquals(Arrays.asList("9501|baltest|baltest_inv|baltest", "9502|baltest|baltest_invper|baltest"),
						rows("SELECT fid, fdb, fbal, fapp FROM T_BAL_UPDATING WHERE fid > 9500 ORDER BY fid"));
			}
			assertEquals(Arrays.asList("T_BAL_ASYNC_INFO|YES", "T_BAL_BIZ_TXS|YES"), rows("SELECT table_name, is_nullable"
					+ " FROM INFORMATION_SCHEMA.COLUMNS WHERE column_name = 'FPUBLISHTIME' AND table_name IN ('T_BAL_BIZ_TXS', 'T_BAL_ASYNC_INFO') ORDER BY 1"));
		} finally {
			dropLegacyTables();
		}
	}

	/** A balance without metadata fails the run with the module's message and leaves its rows; reUpdate throws. */
	@Test
	void legacyRowsOfAnUnknownBalanceStayAndFailTheRun() throws Exception {
		legacyTables();
		try {
			sql("INSERT INTO T_BAL_BIZ_TXS VALUES (9211, 'no_such_bal', 'baltest', 7, '2024-01-01 10:00:00', '2024-01-01 10:00:01'),"
					+ " (9212, 'baltest_inv', 'baltest', 7, '2024-01-01 10:00:00', '2024-01-01 10:00:01')");
			UpgradeResult result = upgrade(new BalTxTbUpgrade());
			assertFalse(result.isSuccess());
			assertEquals(PREFIX + "handleTxTb error: db = baltest, bal = no_such_bal\r\n", result.getErrorInfo());
			assertEquals(Collections.singletonList("9211|no_such_bal"), rows("SELECT ftxid, fbal FROM T_BAL_BIZ_TXS"));
			assertEquals(Collections.singletonList("9212"), rows("SELECT ftxid FROM t_baltest_inv_tx WHERE ftxid > 9200"));
			RuntimeException e = assertThrows(RuntimeException.class, () -> new BalTxTbUpgrade().reUpdate(Collections.singleton("baltest")));
			assertEquals("handleTxTb error: db = baltest, bal = no_such_bal\r\n", e.getMessage());
		} finally {
			dropLegacyTables();
		}
	}

	/** The shared tables as older versions of the module left them, with FPUBLISHTIME not null. */
	private static void legacyTables() throws Exception {
		BalTestApp.load();
		sql("CREATE TABLE T_BAL_BIZ_TXS (FTXID BIGINT NOT NULL PRIMARY KEY, FBAL VARCHAR(36) NOT NULL, FDB VARCHAR(20) NOT NULL,"
				+ " FCREATERID BIGINT NOT NULL, FCREATETIME TIMESTAMP NULL, FPUBLISHTIME TIMESTAMP NOT NULL)");
		sql("CREATE TABLE T_BAL_ASYNC_INFO (FID BIGINT NOT NULL PRIMARY KEY, FBILLID BIGINT NOT NULL, FRULEID VARCHAR(36) NOT NULL,"
				+ " FBILLENTITY VARCHAR(36) NOT NULL, FOP VARCHAR(36) NOT NULL, FDB VARCHAR(20) NOT NULL, FCREATERID BIGINT NOT NULL,"
				+ " FCREATETIME TIMESTAMP NULL, FPUBLISHTIME TIMESTAMP NOT NULL)");
		sql("INSERT INTO t_bal_occurred_dbs (fid, fbal, fdb, fapp, ftype) SELECT 9601, 'baltest_inv', 'baltest', 'baltest', '2'"
				+ " WHERE NOT EXISTS (SELECT 1 FROM t_bal_occurred_dbs WHERE fdb = 'baltest')");
	}

	private static void dropLegacyTables() {
		sql("DROP TABLE T_BAL_BIZ_TXS, T_BAL_ASYNC_INFO");
		sql("DELETE FROM t_bal_occurred_dbs WHERE fid = 9601");
		sql("DELETE FROM T_BAL_UPDATING WHERE fid > 9500 AND fid < 9600");
		for (String tb : new String[] {"t_baltest_inv_tx", "t_baltest_invper_tx", "t_baltest_inv_as", "t_baltest_invper_as"}) {
			if (DB.exitsTable(DBRoute.meta, tb)) {
				sql("DELETE FROM " + tb + (tb.endsWith("_tx") ? " WHERE ftxid" : " WHERE fid") + " BETWEEN 9200 AND 9400");
			}
		}
	}

	private static UpgradeResult upgrade(IUpgradeService service) {
		return service.afterExecuteSqlWithResult("1.0", "1", "meta", "");
	}

	/** NAME|NULLABLE of each column in table order. */
	private static List<String> columns(String table) {
		return rows("SELECT column_name, is_nullable FROM INFORMATION_SCHEMA.COLUMNS WHERE table_name = ? ORDER BY ordinal_position", table);
	}

	private static void sql(String sql) {
		DB.execute(DBRoute.meta, sql);
	}
}
