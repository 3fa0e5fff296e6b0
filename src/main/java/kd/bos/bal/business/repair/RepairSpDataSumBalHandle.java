/*
 * Compares each balance record with the sum of its active snapshot rows (fstatus 'A') and, on
 * request, rewrites the balance so that it matches. Callers pass balance ids, which getKeycols
 * turns into keycols. Real balances are compared per keycol on their OCC columns. Period balances
 * are compared per keycol and period through buildSpDataSumPerBalData, which also reports records
 * duplicated on keycol and period. Each path reads the balance, fails if the temporary snapshot
 * table still holds rows for those keycols, reads the snapshots, then reads the balance again and
 * aborts if it changed. Repairs run in one transaction, and splitPeriod and archInfo, fixed by the
 * constructor, shape the period queries.
 */
package kd.bos.bal.business.repair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.bal.business.archive.BalPerRecordSplitManager;
import kd.bos.bal.business.archive.BalSpDataSplitManager;
import kd.bos.bal.business.archive.SpDataArchInfo;
import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.business.core.BalInnerUtil;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.balance.BizDataType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Checks and repairs balance records against the sum of their snapshot data.
 */
class RepairSpDataSumBalHandle {
	/**
	 * Balance definition that supplies the table names, column groups by data type, the
	 * column-to-field map and the db route for every query here.
	 */
	private final BalanceTB bal;
	// records before this period are not handled; 0 means no limit
	private int splitPeriod;
	/**
	 * Snapshot archive info for period balances; it stays null for other balances. When it
	 * archives by period, snapshot amounts for archived periods are derived from balance rows and
	 * added to the live snapshot rows.
	 */
	private SpDataArchInfo archInfo;

	RepairSpDataSumBalHandle(BalanceTB bal) {
		this.bal = bal;
		// Only period balances get a split period or archive info; for other balances splitPeriod
		// stays 0, so no period filter is ever applied.
		if (bal.isPerBal()) {
			BalConfig cfg = BalConfig.loadBalConfig(bal.getName());
			if (!cfg.isIncludeSplitPer()) {
				splitPeriod = BalPerRecordSplitManager.getSplitPeriod(bal);
			}
			this.archInfo = BalSpDataSplitManager.getSpDataArchInfo(bal.getName());
			// With archiving by period the limit is dropped, so getBalQtyData and the final filter
			// read every period, including those that appendArchSpData derives archived snapshot
			// amounts from.
			if (splitPeriod > 0 && archInfo != null && archInfo.isArchByPeriod()) {
				BalLogUtil.warn("RepairSpDataSumBalHandle, splitPeriod = {}, reset 0", splitPeriod);
				splitPeriod = 0;
			}
		}
	}

	void repairSpDataSumBal(Collection<?> balIds) {
		// Ids are resolved to keycols first because every balance, snapshot and temporary-table
		// lookup below is keyed by keycol.
		List<String> keycols = getKeycols(balIds);
		repairSpDataSumBalByKey(keycols);
	}

	/**
	 * Returns the keycols whose balance does not match the sum of the snapshot data.
	 *
	 * @param balIds
	 * @return
	 */
	List<String> checkSpDataSumBal(List<?> balIds) {
		if (balIds == null || balIds.isEmpty()) {
			return Collections.emptyList();
		}
		if (bal.isRealBal()) {
			return checkSpDataSumRealBal(balIds);
		} else if (bal.isPerBal()) {
			return checkSpDataSumPerBal(balIds);
		}
		// Balances that are neither real nor period balances are never reported.
		return Collections.emptyList();
	}

	List<String> checkSpDataSumRealBal(List<?> balIds) {
		List<String> keycols = getKeycols(balIds);
		// Real balances are compared only on their OCC columns, and each of them becomes one
		// column of the union below.
		final Set<String> qtyCols = bal.getColsByDataType(BizDataType.OCC);
		Map<String, String> colFieldMap = bal.getColFieldMap();
		DataSet balQtyData = null;
		try {
			// First balance read; it is kept so that checkBalExpire can compare it with a second
			// read taken after the snapshots are fetched.
			balQtyData = getBalQtyData(keycols, qtyCols);
			checkTempSyncSpData(keycols);
			List<String> balCols = new ArrayList<>(qtyCols.size());
			List<String> spCols = new ArrayList<>(qtyCols.size());
			balCols.add("keycol");
			spCols.add(buildAs("fkeycol", "keycol"));
			List<String> spQtyCols4Check = new ArrayList<>(qtyCols.size());
			for (String qtyCol : qtyCols) {
				// The balance side is negated, so summing it with the snapshot rows gives snapshot
				// sum minus balance: a balance of 10 with snapshot rows 4 and 6 sums to 0, while
				// rows 4 and 5 leave -1.
				balCols.add(buildAs("-" + qtyCol, qtyCol));
				// Snapshot fields come from parse2SnapName of the balance field and are aliased
				// back to the balance column name, so both sides of the union share column names.
				String asCol = buildAs(BalanceTB.parse2SnapName(colFieldMap.get(qtyCol)), qtyCol);
				spCols.add(asCol);
				spQtyCols4Check.add(asCol);
			}

			DBRoute db = bal.getDbRoute();
			SqlBuilder sql = new SqlBuilder();
			sql.append("SELECT", new Object[0]).append(String.join(",", spCols)).append("FROM", new Object[0]);
			sql.append(bal.getSnapshotTb()).append("WHERE", new Object[0]);
			sql.appendIn("fkeycol", keycols.toArray());
			sql.append("AND").append("fstatus=?", "A");

			DataSet spQtyData = DB.queryDataSet("reSumQty", db, sql);
			spQtyData = spQtyData.map(BalInnerUtil.getHandleNullMapFunc(spQtyData.getRowMeta(), spQtyCols4Check));

			// fail if the balance changed while the snapshot data was read
			try {
				// A copy is compared so that balQtyData stays usable for the union; checkBalExpire
				// closes both data sets it gets, and spQtyData is closed here only on failure
				// because it has not yet joined the union that the finally block closes.
				checkBalExpire(balQtyData.copy(), getBalQtyData(keycols, qtyCols));
			} catch (RuntimeException e) {
				spQtyData.close();
				throw e;
			}
			balQtyData = balQtyData.select(balCols.toArray(new String[0])).union(spQtyData);

			// Grouping by keycol alone adds the single negated balance row to every active
			// snapshot row of that keycol.
			GroupbyDataSet groupData = balQtyData.groupBy(new String[] { "keycol" });
			for (String qty : qtyCols) {
				groupData = groupData.sum(qty);
			}
			balQtyData = groupData.finish();
			String[] checkZeros = qtyCols.toArray(new String[0]);
			List<String> result = new ArrayList<>(8);
			for (Row row : balQtyData) {
				// Any non-zero column means the snapshots do not add up to the balance for that
				// keycol.
				if (!isAllZero(row, checkZeros)) {
					result.add(row.getString("keycol"));
				}
			}
			return result;
		} finally {
			if (balQtyData != null) {
				balQtyData.close();
			}
		}
	}

	private List<String> checkSpDataSumPerBal(List<?> balIds) {
		// A set, because one keycol can be reported both for a mismatch and for a duplicate.
		Set<String> result = new HashSet<>(balIds.size());
		List<String> keycols = getKeycols(balIds);

		Map<Long, String> duplicateData = new HashMap<>();
		// Passes false for reSetCol4XDB, while the repair path derives it from the config and from
		// sharding.
		DataSet balData = buildSpDataSumPerBalData(keycols, duplicateData,false);
		try {
			String[] checkCol = bal.getColsByDataType(BizDataType.ENDPER, BizDataType.INIT, BizDataType.IN,
					BizDataType.OUT, BizDataType.BAL, BizDataType.YEAR_IN, BizDataType.YEAR_OUT).toArray(new String[0]);
			for (Row row : balData) {
				long id = row.getLong("id");
				// An id of 0 marks a row with no existing balance record, since snapshot rows
				// enter the grouping with id 0L and duplicates were removed so each group holds at
				// most one record.
				if (id == 0L || !isAllZero(row, checkCol)) {
					result.add(row.getString("keycol"));
				}
			}
		} finally {
			if (balData != null) {
				balData.close();
			}
		}

		// Records duplicated on keycol and period are reported even when their amounts match.
		result.addAll(duplicateData.values());
		return new ArrayList<>(result);
	}

	void repairSpDataSumBalByKey(List<String> keycols) {
		if (bal.isRealBal()) {
			repairRealBalRecord(keycols);
		} else if (bal.isPerBal()) {
			repairPerBalRecord(keycols);
		}
	}

	private void repairPerBalRecord(List<String> keycols) {
		// ids of records that share keycol and period with another record
		Map<Long, String> duplicateData = new HashMap<>();

		// Forced cross-database mode or a sharded table turns on reSetCol4XDB and keeps the
		// end-period column out of the increment updates.
		boolean forceReSetCol = BalConfig.loadBalConfig(bal.getName()).isForceXDB() || DB.isSharded(bal.getTb());
		DataSet balData = buildSpDataSumPerBalData(keycols, duplicateData,forceReSetCol);

		try {
			Set<String> checkCol = bal.getColsByDataType(BizDataType.INIT, BizDataType.IN, BizDataType.OUT, BizDataType.BAL,
					BizDataType.YEAR_IN, BizDataType.YEAR_OUT);

			if (!forceReSetCol) {
				checkCol.add(bal.getEndPeriodCol());
			}

			// There is one increment statement per table suffix, and the last parameter slot of
			// each statement is the record id.
			Map<String, List<String>> updateQtySql = getUpdateQtySql(checkCol);
			Map<String, List<Object[]>> sqlParams = this.initParamMap(updateQtySql.keySet(), keycols.size());

			String modifyTimeCol = bal.getModifyTimeCol();
			// Without a modify-time column no ids are tracked and the modify-time update is
			// skipped; the TreeSet drops an id that several statements add.
			TreeSet<Long> ids = modifyTimeCol == null ? null : new TreeSet<>();

			List<DynamicObject> balRecords = new ArrayList<>(16);
			TreeSet<Long> ids4Del = new TreeSet<>();
			// key: keycol, value: largest existing id of that keycol
			Map<String, Long> keyIdMap = new HashMap<>(keycols.size());
			String endPeriodCol = bal.getEndPeriodCol();
			for (Row row : balData) {
				// This runs before id is replaced, so keyIdMap holds only ids read from the rows;
				// buildNewBal then copies dimension values from those records.
				buildKeyIdMap(row, keyIdMap);
				long id = row.getLong("id");
				int flagHandle = row.getInteger(CalPerDataFunc.FLAG_HANDLE);
				// 0: new record; 2: replace the existing record
				if (flagHandle == CalPerDataFunc.FLAG_HANDLE_ADD) {
					id = getId();
					balRecords.add(newBal(id, row));
				} else if (flagHandle == CalPerDataFunc.FLAG_HANDLE_DEL) {
					ids4Del.add(id);

					// The replaced record is deleted and a new one with a fresh id and the row's
					// end period is inserted; the increments below target that new id.
					id = getId();
					DynamicObject balRecord = newBal(id, row);
					balRecord.set(endPeriodCol, row.getInteger(endPeriodCol));
					balRecords.add(balRecord);
				}
				// Each row adds at most one parameter array per statement; a null from
				// parseQtyParam adds nothing for that statement.
				for (Map.Entry<String, List<String>> entry : updateQtySql.entrySet()) {
					Object[] param = BalInnerUtil.parseQtyParam(row, entry.getValue(), checkCol);
					if (param != null) {
						// The id slot is overwritten here, so added and replacement records are
						// updated through the id just generated.
						param[param.length - 1] = id;
						sqlParams.get(entry.getKey()).add(param);
						if (ids != null) {
							ids.add(id);
						}
					}
				}
			}
			// New records are completed before the transaction opens, so a failure in this step
			// leaves the database untouched.
			buildNewBal(balRecords, keyIdMap);

			if (ids != null && ids.size() > 0) {
				StringBuilder updateMt = new StringBuilder();
				updateMt.append(" UPDATE ").append(bal.getTb()).append(" SET ")
						.append(bal.getColFieldMap().get(modifyTimeCol));
				updateMt.append(" =? WHERE ").append("fid").append(" =? ");
				List<Object[]> mtParams = new ArrayList<>(ids.size());
				Date now = new Date();
				for (Long tempId : ids) {
					mtParams.add(new Object[] { now, tempId });
				}
				sqlParams.put(updateMt.toString(), mtParams);
			}
			DBRoute db = bal.getDbRoute();
			try (TXHandle tx = TX.requiresNew("reSumQty")) {
				try {
					// Duplicate records join the deletions; they were already left out of the
					// sums, so the first record of each keycol and period is the one that remains.
					ids4Del.addAll(duplicateData.keySet());

					if (!ids4Del.isEmpty()) {
						DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(bal.getName()),
								ids4Del.toArray(new Object[0]));
					}

					// The save must come before the increment batches, because those updates match
					// rows by fid and the new ids exist only after the save.
					if (!balRecords.isEmpty()) {
						SaveServiceHelper.save(balRecords.toArray(new DynamicObject[0]));
					}

					for (Map.Entry<String, List<Object[]>> entry : sqlParams.entrySet()) {
						executeBatch(db, entry.getKey(), entry.getValue());
					}
				} catch (Throwable e) {
					// Any failure rolls back the deletes, inserts and updates together before
					// rethrowing.
					tx.markRollback();
					throw e;
				}
			}
		} finally {
			if (balData != null) {
				balData.close();
			}
		}
	}

	void repairRealBalRecord(List<String> keycols) {
		final Set<String> qtyCols = bal.getColsByDataType(BizDataType.OCC);
		Map<String, String> colFieldMap = bal.getColFieldMap();
		DataSet balQtyData = null;
		try {
			balQtyData = getBalQtyData(keycols, qtyCols);
			// Throws before the snapshot read if unsynced snapshot rows exist for these keycols.
			checkTempSyncSpData(keycols);
			List<String> balCols = new ArrayList<>(qtyCols.size());
			List<String> spCols = new ArrayList<>(qtyCols.size());
			balCols.add("keycol");
			spCols.add(buildAs("fkeycol", "keycol"));
			for (String qtyCol : qtyCols) {
				balCols.add(buildAs("-" + qtyCol, qtyCol));
				spCols.add(buildAs(BalanceTB.parse2SnapName(colFieldMap.get(qtyCol)), qtyCol));
			}
			DBRoute db = bal.getDbRoute();
			SqlBuilder sql = new SqlBuilder();
			sql.append("SELECT", new Object[0]).append(String.join(",", spCols)).append("FROM", new Object[0]);
			sql.append(bal.getSnapshotTb()).append("WHERE", new Object[0]);
			sql.appendIn("fkeycol", keycols.toArray());
			sql.append("AND").append("fstatus=?", "A");
			DataSet spQtyData = DB.queryDataSet("reSumQty", db, sql);

			// fail if the balance changed while the snapshot data was read
			try {
				checkBalExpire(balQtyData.copy(), getBalQtyData(keycols, qtyCols));
			} catch (RuntimeException e) {
				spQtyData.close();
				throw e;
			}
			balQtyData = balQtyData.select(balCols.toArray(new String[0])).union(spQtyData);

			GroupbyDataSet groupData = balQtyData.groupBy(new String[] { "keycol" });
			for (String qty : qtyCols) {
				groupData = groupData.sum(qty);
			}
			balQtyData = groupData.finish();

			// The statements here come from the balance definition, unlike the period path, which
			// builds its own statement per table suffix.
			Map<String, List<String>> updateQtySql = bal.getUpdateQtySql();
			Map<String, List<Object[]>> sqlParams = this.initParamMap(updateQtySql.keySet(), keycols.size());
			Object[] param = null;
			String modifyTimeCol = bal.getModifyTimeCol();
			// Real balances are updated by keycol, so keycols rather than ids are collected for
			// the modify-time update; the TreeSet drops a keycol that several statements add.
			TreeSet<String> keys = modifyTimeCol == null ? null : new TreeSet<>();
			for (Row row : balQtyData) {
				for (Map.Entry<String, List<String>> entry : updateQtySql.entrySet()) {
					param = BalInnerUtil.parseQtyParam(row, entry.getValue(), qtyCols);
					if (param != null) {
						sqlParams.get(entry.getKey()).add(param);
						if (keys != null) {
							keys.add(row.getString("keycol"));
						}
					}
				}
			}

			if (keys != null && keys.size() > 0) {
				StringBuilder updateMt = new StringBuilder();
				updateMt.append(" UPDATE ").append(bal.getTb()).append(" SET ")
						.append(bal.getColFieldMap().get(modifyTimeCol));
				updateMt.append(" =? WHERE ").append("fkeycol").append(" =? ");
				List<Object[]> mtParams = new ArrayList<>(keys.size());
				Date now = new Date();
				for (String key : keys) {
					mtParams.add(new Object[] { now, key });
				}
				sqlParams.put(updateMt.toString(), mtParams);
			}

			reSumQty4RealBal(db, sqlParams);
		} finally {
			if (balQtyData != null) {
				balQtyData.close();
			}
		}
	}

	private void reSumQty4RealBal(DBRoute db, Map<String, List<Object[]>> sqlParams) {
		// Runs every batch inside one TXHandle; any throwable marks it for rollback and is
		// rethrown, and closing the handle ends the transaction.
		try (TXHandle tx = TX.requiresNew("reSumQty4RealBal")) {
			try {
				for (Map.Entry<String, List<Object[]>> entry : sqlParams.entrySet()) {
					executeBatch(db, entry.getKey(), entry.getValue());
				}
			} catch (Throwable e) {
				tx.markRollback();
				throw e;
			}
		}
	}

	private Map<String, List<Object[]>> initParamMap(Set<String> sqls, int paramSize) {
		// Creates an empty parameter list for every statement so callers can add to it without
		// null checks; paramSize is only a capacity hint.
		Map<String, List<Object[]>> sqlAndParams = new HashMap<>(sqls.size());
		for (String sql : sqls) {
			sqlAndParams.put(sql, new ArrayList<>(paramSize));
		}
		return sqlAndParams;
	}

	/**
	 * 
	 * @param sql
	 * @param param
	 *            null executes the sql without parameters
	 */
	private static void executeBatch(DBRoute db, String sql, List<Object[]> param) {
		if (param == null) {
			DB.execute(db, sql);
		} else if (!param.isEmpty()) {
			DB.executeBatch(db, sql, param);
		}
	}

	private long getId() {
		// Ids come from DB.genGlobalLongId rather than from the entity save, so they are known
		// before SaveServiceHelper runs.
		return DB.genGlobalLongId();
	}

	/**
	 * Sets only id, keycol and period; the replace path adds the end period, buildNewBal adds
	 * dimensions and modify time, and the amounts come from the later increment updates.
	 */
	private DynamicObject newBal(long id, Row row) {
		DynamicObject record = BusinessDataServiceHelper.newDynamicObject(bal.getName());
		record.set("id", id);
		record.set("keycol", row.getString("keycol"));
		String periodCol = bal.getPeriodCol();
		record.set(periodCol, row.getInteger(periodCol));
		return record;
	}

	/**
	 * Fills the new records with the dimension values of an existing record of the same keycol.
	 *
	 * @param balRecords
	 */
	private void buildNewBal(List<DynamicObject> balRecords, Map<String, Long> keyIdMap) {
		if (balRecords.isEmpty()) {
			return;
		}

		Set<Long> ids = new HashSet<>(8);
		for (DynamicObject record : balRecords) {
			// Collects the largest existing id of each new record's keycol, so all new records of
			// one keycol share one source record.
			ids.add(keyIdMap.get(record.getString("keycol")));
		}

		Set<String> cols = bal.getColsByDataType(BizDataType.MAIN, BizDataType.DIM, BizDataType.AUX, BizDataType.COVER,
				BizDataType.RDD);

		QFilter fs = new QFilter("id", "in", ids);
		DynamicObjectCollection infos = QueryServiceHelper.query(bal.getName(), String.join(",", cols), fs.toArray(),
				null);

		// key: keycol;
		Map<String, DynamicObject> infoMap = new HashMap<>(infos.size());
		for (DynamicObject info : infos) {
			// One source record per keycol is expected, since keyIdMap keeps a single id per
			// keycol.
			infoMap.put(info.getString("keycol"), info);
		}

		String modifyTimeCol = bal.getModifyTimeCol();
		Date now = new Date();
		for (DynamicObject balRecord : balRecords) {
			DynamicObject info = infoMap.get(balRecord.getString("keycol"));
			for (String col : cols) {
				// Copies the MAIN, DIM, AUX, COVER and RDD values so the new record carries the
				// same dimensions as the existing records of its keycol.
				balRecord.set(col, info.get(col));
			}
			if (modifyTimeCol != null) {
				balRecord.set(modifyTimeCol, now);
			}
		}
	}

	/**
	 * Builds one increment update sql per table.
	 *
	 * @param checkCols
	 * @return
	 */
	private Map<String, List<String>> getUpdateQtySql(Set<String> checkCols) {
		Map<String, List<String>> colGroup = new HashMap<>(4);
		// key: sql, value: parameter columns, the last one is id
		Map<String, List<String>> sqls = new HashMap<>(2);

		// Columns are split by their table suffix from getColTbMap, because one UPDATE statement
		// can change only one table.
		groupCols(colGroup, checkCols);

		Map<String, String> colFieldMap = bal.getColFieldMap();
		for (Map.Entry<String, List<String>> entry : colGroup.entrySet()) {
			String suffix = entry.getKey();
			List<String> cols = entry.getValue();
			StringBuilder sql = new StringBuilder(" UPDATE ");
			sql.append(bal.getTb()).append(suffix).append(" SET ");
			String field = null;
			int i = 0;
			for (String col : cols) {
				field = colFieldMap.get(col);
				if (i++ != 0) {
					sql.append(",");
				}
				// Each column becomes an increment: columns mapped to fields fa and fb on a table
				// t give SET fa=fa+? ,fb=fb+? WHERE fid=?.
				sql.append(field).append("=").append(field).append("+?").append(" ");
			}
			sql.append(" WHERE ").append("fid").append("=").append("? ");
			// id is appended last so that the parameter list ends with an id slot, which
			// repairPerBalRecord overwrites with the target record id.
			cols.add("id");
			sqls.put(sql.toString(), cols);
		}
		return sqls;
	}

	/**
	 * Builds per-period rows holding the difference between the snapshot sum and the balance.
	 *
	 * @param keycols
	 * @param duplicateData
	 */
	private DataSet buildSpDataSumPerBalData(List<String> keycols, Map<Long, String> duplicateData
			,boolean reSetCol4XDB) {
		Map<String, String> colFieldMap = bal.getColFieldMap();
		String periodCol = bal.getPeriodCol();
		String endPeriodCol = bal.getEndPeriodCol();
		DBRoute db = bal.getDbRoute();
		// INIT, IN and OUT have snapshot columns; BAL, YEAR_IN and YEAR_OUT are read from the
		// balance only.
		Set<String> spQtyCols = bal.getColsByDataType(BizDataType.INIT, BizDataType.IN, BizDataType.OUT);
		Set<String> appendQtyCols = bal.getColsByDataType(BizDataType.BAL, BizDataType.YEAR_IN, BizDataType.YEAR_OUT);
		List<String> balSelectCols = new ArrayList<>(spQtyCols.size() + appendQtyCols.size() + 2);
		balSelectCols.addAll(spQtyCols);
		balSelectCols.addAll(appendQtyCols);
		balSelectCols.add(periodCol);
		balSelectCols.add(endPeriodCol);

		List<String> spSelectCols = new ArrayList<>(spQtyCols.size() + 2);
		List<String> spQtyCols4Check = new ArrayList<>(spQtyCols.size());
		for (String qtyCol : spQtyCols) {
			String asCol = buildAs(BalanceTB.parse2SnapName(colFieldMap.get(qtyCol)), qtyCol);
			spSelectCols.add(asCol);
			spQtyCols4Check.add(asCol);
		}
		spSelectCols.add(buildAs("fkeycol", "keycol"));
		String pCol = colFieldMap.get(periodCol);
		spSelectCols.add(buildAs(pCol, periodCol));

		SqlBuilder sql = new SqlBuilder();
		sql.append("SELECT", new Object[0]).append(String.join(",", spSelectCols)).append("FROM", new Object[0]);
		sql.append(bal.getSnapshotTb()).append("WHERE", new Object[0]);
		sql.appendIn("fkeycol", keycols.toArray());
		sql.append("AND").append("fstatus=?", "A");

		// key: id, value: row values
		Map<Long, Object[]> rowDataCollect = new HashMap<>(100);
		RowMeta rowMeta;
		// First balance read; its rows are kept so duplicates can be found and the same rows
		// reused for the expiry check.
		DataSet tempBalData = getBalQtyData(keycols, balSelectCols);
		try {
			rowMeta = tempBalData.getRowMeta();

			this.collectRowData(tempBalData, rowDataCollect, duplicateData, periodCol);
		} finally {
			if (tempBalData != null)
				tempBalData.close();
		}

		checkTempSyncSpData(keycols);

		List<Object[]> balList = new ArrayList<>(rowDataCollect.size());
		for (Map.Entry<Long, Object[]> entry : rowDataCollect.entrySet()) {
			// Duplicates are left out so each keycol and period group holds at most one balance
			// record, while rowDataCollect keeps them for the expiry comparison.
			if (!duplicateData.containsKey(entry.getKey())) {
				balList.add(entry.getValue());
			}
		}

		// Rebuilt from the collected arrays with the read's row meta, because the queried data set
		// was already consumed and closed.
		DataSet balData = Algo.create("buildSpDataSumPerBalData").createDataSet(balList, rowMeta);

		DataSet spData = DB.queryDataSet("reSumQty", db, sql);
		if (archInfo != null && archInfo.isArchByPeriod()) {
			// Archived periods have no live snapshot rows, so appendArchSpData derives their
			// snapshot values from a copy of the balance rows.
			spData = appendArchSpData(spData, balData.copy());
		}
		spData = spData.map(BalInnerUtil.getHandleNullMapFunc(spData.getRowMeta(), spQtyCols4Check));
		// fail if the balance changed while the snapshot data was read
		try {
			// Compares the whole first read, duplicates included, with a fresh read.
			checkBalExpire(rowDataCollect, getBalQtyData(keycols, balSelectCols));
		} catch (RuntimeException e) {
			spData.close();
			throw e;
		}

		// Capacity: keycol, period, id, end period and its sp_ copy make 5, plus a value column
		// and an sp_ column per amount column, so 3 plus 3 amount columns give 17.
		int size = (spQtyCols.size() + appendQtyCols.size()) * 2 + 5;
		List<String> balCols = new ArrayList<>(size );
		List<String> spCols = new ArrayList<>(size);
		List<String> dValCols = new ArrayList<>(size);
		balCols.add("keycol");
		balCols.add(periodCol);
		spCols.add("keycol");
		spCols.add(periodCol);
		dValCols.add("keycol");
		dValCols.add(periodCol);

		balCols.add("id");
		spCols.add(asBalCol("0L", "id"));
		dValCols.add("id");

		balCols.add(endPeriodCol);
		// Both sides of the union list the same columns in the same order; the balance side holds
		// its own values with zeros in the sp_ columns, and the snapshot side holds zeros plus sp_
		// values.
		balCols.add(asSpCol("0", endPeriodCol));
		spCols.add(asBalCol("0", endPeriodCol));
		spCols.add(asSpCol("0", endPeriodCol));
		dValCols.add(getDValCol(endPeriodCol));
		for (String qtyCol : spQtyCols) {
			balCols.add(qtyCol);
			balCols.add(asSpCol("0.0", qtyCol));
			spCols.add(asBalCol("0.0", qtyCol));
			spCols.add(asSpCol(qtyCol, qtyCol));
			dValCols.add(getDValCol(qtyCol));
		}
		// The balance-only columns start as zero in the sp_ columns of both sides.
		for (String qtyCol : appendQtyCols) {
			balCols.add(qtyCol);
			balCols.add(asSpCol("0.0", qtyCol));
			spCols.add(asBalCol("0.0", qtyCol));
			spCols.add(asSpCol("0.0", qtyCol));
			dValCols.add(getDValCol(qtyCol));
		}

		spData = spData.select(spCols.toArray(new String[0]));

		balData = balData.select(balCols.toArray(new String[0]));

		balData = balData.union(spData);

		String[] allCols = balData.getRowMeta().getFieldNames();
		// Summing per keycol and period puts balance and snapshot values side by side: balance IN
		// 10 with snapshot IN rows 4 and 7 gives IN 10 and sp_IN 11.
		GroupbyDataSet groupData = balData.groupBy(new String[] { "keycol", periodCol });
		for (String col : allCols) {
			if (!col.equals("keycol") && !col.equals(periodCol)) {
				groupData = groupData.sum(col);
			}
		}
		balData = groupData.finish();

		balData = balData.orderBy(new String[] { periodCol + " ASC" });
		// Every row starts flagged as an update, and the flag column is part of the row meta
		// handed to CalPerDataFunc.
		balData = balData.addField(String.valueOf(CalPerDataFunc.FLAG_HANDLE_UPDATE), CalPerDataFunc.FLAG_HANDLE);
		rowMeta = balData.getRowMeta();
		balData = balData.groupBy(new String[] { "keycol" })
				.reduceGroup(new CalPerDataFunc(rowMeta, bal, reSetCol4XDB));

		// The period limit is applied after the reduce, so earlier periods still reach
		// CalPerDataFunc but produce no output rows.
		if (splitPeriod > 0) {
			balData = balData.filter(periodCol + " >= " + splitPeriod);
		}

		dValCols.add(CalPerDataFunc.FLAG_HANDLE);
		// Each amount column becomes sp_ value minus balance value under its original name, so IN
		// 10 against sp_IN 11 returns IN 1, the amount that repairPerBalRecord adds.
		balData = balData.select(dValCols.toArray(new String[0]));
		return balData;
	}

	private DataSet appendArchSpData(DataSet spData, DataSet balData) {
		RowMeta rowMeta = balData.getRowMeta();
		// Balance rows are sorted by period and reduced per keycol with CalLimitPerFunc, then cut
		// down to the snapshot columns so the union lines up.
		balData = balData.orderBy(new String[] { bal.getPeriodCol() + " ASC" });
		balData = balData.groupBy(new String[] { "keycol" }).reduceGroup(new CalLimitPerFunc(rowMeta, bal, archInfo));
		String[] fieldNames = spData.getRowMeta().getFieldNames();
		balData = balData.select(fieldNames);
		return spData.union(balData);
	}

	/**
	 * @param balData
	 * @param rowDataCollect
	 *            key: id, value: row values
	 * @param idKeycol
	 *            receives the records whose keycol and period were already seen
	 */
	private void collectRowData(DataSet balData, Map<Long, Object[]> rowDataCollect, Map<Long, String> idKeycol,
			String periodCol) {
		RowMeta rowMeta = balData.getRowMeta();
		int idIdx = rowMeta.getFieldIndex("id");
		int keyIdx = rowMeta.getFieldIndex("keycol");
		int periodIdx = rowMeta.getFieldIndex(periodCol);

		Set<String> keycolPeriodStr = new HashSet<>(100);
		for (Row row : balData) {
			Long id = row.getLong(idIdx);
			// Every row is kept, the first of a keycol and period pair as well as any later one,
			// and only the later ones go into idKeycol.
			rowDataCollect.put(id, RowUtil.toArray(row));

			String keyCol = row.getString(keyIdx);
			// keycol and period are joined into one set key: keycol K with period 3 gives K3.
			String keycolPeriod = keyCol + row.getInteger(periodIdx);
			if (!keycolPeriodStr.add(keycolPeriod)) {
				idKeycol.put(id, keyCol);
			}
		}
	}
	
	/**
	 * @param balIds
	 *            balance record ids
	 * @return keycols of the records
	 */
	private List<String> getKeycols(Collection<?> balIds) {
		// Ids without a balance record yield no keycol, so the list can be shorter than balIds.
		List<String> keycols = new ArrayList<>(balIds.size());
		SqlBuilder sql = new SqlBuilder();
		sql.append("SELECT", new Object[0]).append("fkeycol").append("FROM", new Object[0]).append(bal.getTb())
				.append("WHERE", new Object[0]).appendIn("fid", balIds.toArray());
		try (DataSet data = DB.queryDataSet("getKeycols", bal.getDbRoute(), sql)) {
			for (Row row : data) {
				keycols.add(row.getString("fkeycol"));
			}
		}
		return keycols;
	}

	/**
	 * Fails if snapshot data of the keycols is still waiting in the temporary snapshot table.
	 *
	 * @param keycols
	 */
	private void checkTempSyncSpData(List<String> keycols) {
		SqlBuilder sql = new SqlBuilder();
		// TOP 1 is enough, because a single pending row fails the whole call and its keycol goes
		// into the localized message.
		sql.append("SELECT TOP 1 ", new Object[0]).append("fkeycol").append("FROM", new Object[0])
				.append(bal.getTmpSnapshotTb());
		sql.append("WHERE", new Object[0]).appendIn("fkeycol", keycols.toArray());
		DataSet data = DB.queryDataSet("checkAndFilter", bal.getDbRoute(), sql);
		try {
			if (data.hasNext()) {
				String key = data.next().getString(0);
				throw new KDBizException(
						ResManager.loadKDString(
								"\u4f59\u989d\u6570\u636e\u6b63\u5728\u66f4\u65b0\u4e2d\uff0c\u65e0\u6cd5\u52a8\u6001\u5408\u8ba1\u6b63\u786e\uff0c\u8bf7\u95f4\u9694\u51e0\u5206\u949f\u540e\u518d\u91cd\u8bd5\uff0ckeycol={0}\u3002",
								"RepairTaskUtil_3", "bos-biz-balance", new Object[] { key }));
			}
		} finally {
			if (data != null)
				data.close();
		}
	}

	/**
	 * Builds "col asCol".
	 * 
	 * @param col
	 * @param asCol
	 * @return
	 */
	private String buildAs(String col, String asCol) {
		return col + " " + asCol;
	}

	private void checkBalExpire(DataSet balQtyData, DataSet balQtyDataNew) {
		// key: id, value: row values
		Map<Long, Object[]> rowData = new HashMap<>(100);
		// Closes the first read once it has been copied into the map keyed by id.
		try (balQtyData) {
			for (Row row : balQtyData) {
				rowData.put(row.getLong("id"), RowUtil.toArray(row));
			}
		}
		checkBalExpire(rowData, balQtyDataNew);
	}

	private void checkBalExpire(Map<Long, Object[]> rowData, DataSet balQtyDataNew) {
		boolean expire = false;
		try (balQtyDataNew) {
			for (Row row : balQtyDataNew) {
				Long id = row.getLong("id");
				// Removing matched entries leaves only ids missing from the new read; values are
				// compared by position, so both reads must select the same columns in the same
				// order, as getBalQtyData with the same arguments does.
				Object[] val = rowData.remove(id);
				if (val == null || !valEquals(val, RowUtil.toArray(row))) {
					expire = true;
					break;
				}
			}
		}

		// Fails on a changed or new row, or on a record that disappeared, and both cases throw the
		// same localized KDBizException.
		if (expire || !rowData.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("\u4f59\u989d\u6570\u636e\u6b63\u5728\u66f4\u65b0\u4e2d\uff0c\u8bf7\u8fc7\u51e0\u5206\u949f\u540e\u518d\u91cd\u8bd5\u3002", "RepairTaskUtil_4",
					"bos-biz-balance", new Object[0]));
		}
	}

	private boolean isAllZero(Row row, String[] cols) {
		for (String col : cols) {
			// compareTo ignores scale, so 0.00 counts as zero.
			if (row.getBigDecimal(col).compareTo(BigDecimal.ZERO) != 0) {
				return false;
			}
		}
		return true;
	}

	private boolean valEquals(Object[] val, Object[] newVal) {
		// The length comes from the first array; the callers pass arrays from reads with the same
		// columns.
		for (int i = 0; i < val.length; i++) {
			if (!Objects.equals(val[i], newVal[i])) {
				return false;
			}
		}
		return true;
	}

	private DataSet getBalQtyData(List<String> keycols, Collection<String> balSelectCols) {
		QFilter fs = new QFilter("keycol", "in", keycols);
		// Period balance records before the split period are neither read nor checked.
		if (splitPeriod > 0) {
			fs.and(new QFilter(bal.getPeriodCol(), ">=", splitPeriod));
		}
		return queryBalQtyData(fs, balSelectCols);
	}

	private DataSet queryBalQtyData(QFilter fs, Collection<String> balSelectCols) {
		// id and keycol are appended to every select, because the expiry check, the duplicate
		// search and keyIdMap need them.
		String selectCols = new StringBuilder().append(String.join(",", balSelectCols)).append(",").append("id")
				.append(",").append("keycol").toString();
		DataSet data = QueryServiceHelper.queryDataSet("reSumQty", bal.getName(), selectCols, fs.toArray(), null);
		// Only amount columns go through the null-handling map, while period and end-period
		// columns stay as read.
		data = data.map(BalInnerUtil.getHandleNullMapFunc(data.getRowMeta(), filterQtyCols(balSelectCols)));
		return data;
	}

	/**
	 * Keeps only the quantity columns.
	 * 
	 * @param balSelectCols
	 * @return
	 */
	private List<String> filterQtyCols(Collection<String> balSelectCols) {
		Set<String> cols = bal.getColsByDataType(BizDataType.OCC, BizDataType.INIT, BizDataType.IN, BizDataType.OUT,
				BizDataType.BAL, BizDataType.YEAR_IN, BizDataType.YEAR_OUT);
		return balSelectCols.stream().filter(cols::contains).collect(Collectors.toList());
	}

	private String asSpCol(String defVal, String col) {
		// "0.0" and "IN" give "0.0 sp_IN", the snapshot-side alias in the union.
		return new StringBuilder().append(defVal).append(" ").append("sp_").append(col).toString();
	}

	private String asBalCol(String defVal, String col) {
		// "0.0" and "IN" give "0.0 IN", a constant in the balance column's place.
		return defVal + " " + col;
	}

	private String getDValCol(String col) {
		// "IN" gives "sp_IN-IN IN", the difference aliased to the original column name.
		return "sp_" + col + "-" + col + " " + col;
	}

	private void buildKeyIdMap(Row row, Map<String, Long> keyIdMap) {
		String keycol = row.getString("keycol");
		Long id = row.getLong("id");
		Long mapId = keyIdMap.get(keycol);
		if (mapId == null || id > mapId) { // keep the largest id
			keyIdMap.put(keycol, id);
		}
	}

	/**
	 * Groups the columns by table.
	 * 
	 * @param colsGroup
	 *            key: table suffix, value: columns
	 * @param cols
	 */
	private void groupCols(Map<String, List<String>> colsGroup, Collection<String> cols) {
		Map<String, String> colTbMap = bal.getColTbMap();
		for (String qtyCol : cols) {
			String tempTb = colTbMap.get(qtyCol);
			// Columns of the same table suffix share a list, which gives one UPDATE per table in
			// getUpdateQtySql.
			List<String> tempCols = colsGroup.computeIfAbsent(tempTb, k -> new ArrayList<>(16));
			tempCols.add(qtyCol);
		}
	}

	int getSplitPeriod() {
		// Returns the limit after the constructor's adjustments, which is 0 when none applies.
		return splitPeriod;
	}

	public SpDataArchInfo getArchInfo() {
		return archInfo;
	}

}
