/*
 * Performs the synchronous form of balance reconciliation. It reads all fsync='1' temporary rows
 * for the transactions at once, with no key batching or row locks, and passes them to
 * batchUpdateBal with the rollback flag. In rollback mode ids are collected and their temporary
 * rows cleared, and updates run in a new transaction that rolls back, sets hasError and rethrows
 * on failure. In update mode no ids are collected and batchMoveSpData does nothing.
 */
package kd.bos.bal.business.core;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.business.metrics.BalMetricsHandle;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * 单据同步平账处理
 */
class SpDataHandle4Sync extends SpDataHandle
{
	/**
	 * Also recorded in the metrics, inverted, as the validity flag.
	 */
	final boolean isRollback;

	SpDataHandle4Sync(BalanceTB bal, TreeSet<Long> txIds, boolean isRollback)
	{
		super(bal, txIds);
		this.isRollback = isRollback;
		this.metrics.setIsAsync(false);
		this.metrics.setIsValid(!isRollback);
	}

	private void doRollback()
	{
		try (DataSet spData = getAllSpDataByTxs())
		{
			batchUpdateBal(spData, true);
		}
	}

	private void doUpdate()
	{
		try (DataSet spData = getAllSpDataByTxs())
		{
			batchUpdateBal(spData, false);
		}
	}

	private DataSet getAllSpDataByTxs()
	{
		StringBuilder where = new StringBuilder();
		where.append("fupdatetime").append(getTxFs());
		where.append(" AND ").append("fsync").append("='").append("1").append("' ");

		return queryTempSpData(where, -1);
	}

	@Override
	protected void batchExecuteUpdate(List<String> updateSqls, Map<String, List<Object[]>> paramGroups, IDInfos idInfos,
			Set<String> keycolHints)
	{
		if (this.isRollback)
		{
			try (TXHandle tx = TX.requiresNew("SpDataHandle4Sync.batchExecuteUpdate"))
			{
				try
				{
					super.batchExecuteUpdate(updateSqls, paramGroups, idInfos, keycolHints);
				}
				catch (Throwable e)
				{
					hasError = true;
					tx.markRollback();
					// Rethrowing, unlike the async handler, stops the whole run on the first
					// failed batch.
					throw e;
				}
			}
		}
		else
		{
			super.batchExecuteUpdate(updateSqls, paramGroups, idInfos, keycolHints);
		}
	}

	@Override
	protected void handleIDInfos(IDInfos idInfos, Row row)
	{
		if (this.isRollback)
		{
			parseIdsMove(idInfos, row);
			parseIdsDel(idInfos, row);
		}
	}

	@Override
	protected void batchMoveSpData(IDInfos idInfos)
	{
		if (this.isRollback)
		{
			List<Long> allIds = idInfos.getAllIds();
			clearSnapshotByIds(allIds);
		}
	}

	public void moveAndUpdate()
	{
		if (this.isRollback)
		{
			doRollback();
		}
		else
		{
			doUpdate();
		}

		BalMetricsHandle.recordMsg(metrics);
	}

}
