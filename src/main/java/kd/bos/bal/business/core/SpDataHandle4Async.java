/*
 * Reconciles balances from temporary snapshot rows for a set of transaction ids, working through
 * them in batches of key columns. moveAndUpdate reads the distinct fkeycol values for the
 * transactions and hands them to handleTxs in batches. Each batch takes row locks, updates
 * balances, and, for valid work, moves snapshot rows into place. The shared hasError flag is set
 * by any failed step. It stops the final clearing of update marks and transaction records, while
 * metrics are still recorded.
 */
package kd.bos.bal.business.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.business.metrics.BalMetricsHandle;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

class SpDataHandle4Async extends SpDataHandle
{
	private final boolean isValid;// 是否有效
	private final DBRoute billDB;
	/**
	 * Compared once from route keys; buildWhere uses it to choose between a subquery on the
	 * transaction table and an inline transaction filter.
	 */
	private final boolean isBalAndBillSameDb;

	/**
	 * Counts the ids passed through batchMoveSpData since handleTxs last reset it, so it covers
	 * one key-column batch.
	 */
	private int tpRecordCount;

	SpDataHandle4Async(DBRoute billDB, BalanceTB bal, TreeSet<Long> txIds, boolean isValid)
	{
		super(bal, txIds);
		this.isValid = isValid;
		this.billDB = billDB;
		this.isBalAndBillSameDb = bal.getDbRoute().getRouteKey().equals(billDB.getRouteKey());

		this.metrics.setIsAsync(true);
		this.metrics.setIsValid(isValid);
	}

	@Override
	protected void handleIDInfos(IDInfos idInfos, Row row)
	{
		parseIdsMove(idInfos, row);
		parseIdsDel(idInfos, row);
	}

	@Override
	protected void batchMoveSpData(IDInfos idInfos)
	{
		if (this.isValid)
		{
			// 1 删除或更新旧快照数据
			deleteOrUpdateOldSpData(idInfos.idsDel);

			// 2 移动快照表数据
			moveNewSpData(idInfos.idsMove);
		}

		List<Long> allIds = idInfos.getAllIds();
		tpRecordCount += allIds.size();

		// 3 清除快照表数据
		clearSnapshotByIds(allIds);
	}

	/**
	 * For invalid work the fsync='0' rows are deleted before the key columns are read, so those
	 * rows are not processed further.
	 */
	public void moveAndUpdate()
	{
		if (!this.isValid)
		{
			clearTempSpDataByTxs();
		}

		try (DataSet datas = getKeyColByTxs())
		{
			int idx = datas.getRowMeta().getFieldIndex("fkeycol");
			List<String> keycols = new ArrayList<>(100);
			for (Row row : datas)
			{
				keycols.add(row.getString(idx));
				// A batch is flushed only once its size exceeds moveKeycolBatch, so full batches
				// hold moveKeycolBatch + 1 keys; for a value of 100, a batch is sent at 101 keys.
				if (keycols.size() > moveKeycolBatch)
				{
					handleTxs(keycols);
					keycols.clear();
				}
			}
			if (!keycols.isEmpty())
			{
				handleTxs(keycols);
			}
		}

		// Any error in any batch leaves the update marks and the transaction records in place.
		if (!hasError)
		{
			String txIdFs = getTxFs();
			BalEngineUtil.clearUpdating(txIdFs);
			if (isValid)
			{ // 清除临时事务表
				BalEngineUtil.clearBizTxs(bal, billDB, txIdFs);
			}
		}

		BalMetricsHandle.recordMsg(metrics);
	}

	private void handleTxs(List<String> keycols)
	{
		if (isValid)
		{
			// Reaching moveMaxQueryBatch, which is the same limit getAllSpDataByKeycol passes for
			// valid work, marks the whole run as failed and logs the keys.
			this.tpRecordCount = 0;
			handleSpData4Valid(keycols);
			if (tpRecordCount >= moveMaxQueryBatch)
			{
				hasError=true;
				BalLogUtil.warn("handleSpData4Valid : tpRecordCount = " + tpRecordCount + ",moveMaxQueryBatch = "
						+ moveMaxQueryBatch + ", keys=" + keycols);
			}
		}
		else
		{
			handleSpData4UnValid(keycols);
		}
	}

	private DataSet getKeyColByTxs()
	{
		StringBuilder sql = new StringBuilder();

		// Sorting ascending gives each batch a contiguous range of keys.
		sql.append(" SELECT DISTINCT ").append("fkeycol").append(" FROM ").append(bal.getTmpSnapshotTb());
		sql.append(" WHERE ").append("fupdatetime").append(getTxFs());

		return DB.queryDataSet("getKeyColByTxs", bal.getDbRoute(), sql.toString())
				.orderBy(new String[]
				{ "fkeycol ASC " });
	}

	@Override
	protected void batchExecuteUpdate(List<String> updateSqls, Map<String, List<Object[]>> paramGroups, IDInfos idInfos,
			Set<String> keycolHints)
	{
		// Each update runs in its own new transaction. A failure is logged, rolls back only that
		// transaction and sets hasError, but it is not rethrown, so later batches still run.
		try (TXHandle tx = TX.requiresNew("SpDataHandle4Async.batchExecuteUpdate"))
		{
			try
			{
				super.batchExecuteUpdate(updateSqls, paramGroups, idInfos, keycolHints);
			}
			catch (Throwable e1)
			{
				hasError = true;
				tx.markRollback();
				BalLogUtil.saveError("SpDataHandle4Async", null, "batchExecuteUpdate", e1);
			}
		}
	}

	/**
	 * 对有效的业务来进行处理
	 *
	 * @param keycols
	 */
	private void handleSpData4Valid(List<String> keycols)
	{
		// Balances are updated from the fsync='0' rows first; the fsync='1' rows are then moved by
		// justMoveSpData inside the same locked block.
		List<Object[]> params = buildTxParams(keycols);

		try (TXHandle dmTx = TX.requiresNew("handleSpData4Valid").setRollback(true))
		{
			applyTxLock(params);// 执行行锁

			try (DataSet datas = getAllSpDataByKeycol(keycols, false))
			{
				batchUpdateBal(datas, false);
			}

			justMoveSpData(keycols);
		}
		finally
		{
			// 单独释放锁 而不放入事务
			BalEngineUtil.forceUnLockUpdate(bal);
		}
	}

	private void justMoveSpData(List<String> keycols)
	{
		// Only rows with fsync='1' are selected. A movetype of "1" sends the id to idsMove, and
		// any other value sends it to idsDel.
		List<String> colExprs = new ArrayList<>(2);
		colExprs.add(buildColExpr("fid", "id"));
		colExprs.add(buildColExpr("fmovetype", "movetype"));
		StringBuilder sql = new StringBuilder();

		sql.append(" SELECT ").append(String.join(",", colExprs));
		sql.append(" FROM ").append(bal.getTmpSnapshotTb());
		sql.append(" WHERE ").append(buildWhere(keycols, true));

		try (DataSet spData = DB.queryDataSet("justMoveSpData", bal.getDbRoute(), sql.toString()))
		{
			int idIdx = spData.getRowMeta().getFieldIndex("id");
			int typeIdx = spData.getRowMeta().getFieldIndex("movetype");
			IDInfos idInfos = new IDInfos();
			int count = 0;
			for (Row row : spData)
			{
				String type = row.getString(typeIdx);
				if ("1".equals(type))
				{
					idInfos.idsMove.add(row.getLong(idIdx));
				}
				else
				{
					idInfos.idsDel.add(row.getLong(idIdx));
				}
				count++;
				// The ids are flushed every moveTpDataBatch rows. The callee clears idInfos, so
				// the counter restarts at zero. The call after the loop also runs when nothing is
				// left to flush.
				if (count >= moveTpDataBatch)
				{
					justMoveSpData(idInfos);
					count = 0;
				}

			}

			justMoveSpData(idInfos);
		}
	}

	private void justMoveSpData(IDInfos idInfos)
	{
		// Deletes or updates old rows, moves new ones, and clears the temporary rows as one unit,
		// so a failure rolls back all three steps for this chunk only.
		try (TXHandle tx = TX.requiresNew("MoveSnapshotTask.handelSpData"))
		{
			try
			{
				deleteOrUpdateOldSpData(idInfos.idsDel);

				moveNewSpData(idInfos.idsMove);

				List<Long> allIds = idInfos.getAllIds();
				clearSnapshotByIds(allIds);
			}
			catch (Throwable e1)
			{
				hasError = true;
				tx.markRollback();
				BalLogUtil.saveError("SpDataHandle4Async", null, "justMoveSpData", e1);
			}
			finally
			{
				// Clearing here lets the caller reuse the same IDInfos after both success and
				// failure.
				idInfos.clear();
			}
		}
	}

	/**
	 * 对无效业务单进行处理
	 *
	 * @param keycols
	 */
	private void handleSpData4UnValid(List<String> keycols)
	{
		// Unlike the valid path, this reads the fsync='1' rows, passes true to batchUpdateBal, and
		// moves no snapshot data.
		List<Object[]> params = buildTxParams(keycols);

		try (TXHandle dmTx = TX.requiresNew("MoveSnapshotTask.applyTxLock").setRollback(true))
		{
			applyTxLock(params);// 执行行锁

			try (DataSet datas = getAllSpDataByKeycol(keycols, true))
			{
				batchUpdateBal(datas, true);
			}
		}
		finally
		{
			// 单独释放锁 而不放入事务
			BalEngineUtil.forceUnLockUpdate(bal);
		}
	}

	private void clearTempSpDataByTxs()
	{
		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM ").append(bal.getTmpSnapshotTb());
		sql.append(" WHERE ").append("fupdatetime").append(getTxFs());
		sql.append(" AND ").append("fsync").append("='").append("0").append("' ");

		try (TXHandle dmTx = TX.requiresNew("MoveSnapshotTask.applyTxLock"))
		{
			DB.execute(bal.getDbRoute(), sql.toString());
		}
	}

	private StringBuilder buildWhere(List<String> keycols, boolean isSyncSpData)
	{
		StringBuilder where = new StringBuilder();
		where.append("fkeycol").append(QFUtil.getIdsFilter(keycols, true));
		where.append(" AND ").append("fsync").append("='").append(isSyncSpData ? "1" : "0").append("' ");

		// The subquery form is used only when the work is valid and the balance and bill routes
		// share a key; otherwise the filter text comes from getTxFs.
		if (isValid && isBalAndBillSameDb)
		{
			where.append(" AND ").append("fupdatetime").append(" IN (SELECT FTXID FROM ").append(bal.getOrCreateTxTb(bal.getDbRoute())).append(") ");
		}
		else
		{
			where.append(" AND ").append("fupdatetime").append(getTxFs());
		}

		return where;
	}

	private DataSet getAllSpDataByKeycol(List<String> keycols, boolean isSyncSpData)
	{
		StringBuilder where = buildWhere(keycols, isSyncSpData);

		// For valid work the query is capped at moveMaxQueryBatch rows; -1 is passed otherwise.
		return queryTempSpData(where, isValid ? moveMaxQueryBatch : -1);
	}

	private List<Object[]> buildTxParams(List<String> keycols)
	{
		// Each key column becomes a one-element parameter row for applyTxLock.
		List<Object[]> params = new ArrayList<>(txIds.size());
		for (String keycol : keycols)
		{
			params.add(new Object[]
			{ keycol });
		}
		return params;
	}

}
