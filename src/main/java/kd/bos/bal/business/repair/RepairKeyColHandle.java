/*
 * Checks and rewrites the key column of a balance table. For each balance id, the key computed
 * from the key columns is compared with the stored key column. In a repair, the balance row and
 * the matching snapshot rows are updated together in one new transaction. Period balances are
 * updated directly. Real-time balances are first checked for new keys that another row in the
 * batch or in the table already holds, and if any clash is found the whole batch is refused.
 */
package kd.bos.bal.business.repair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.business.core.BalInnerUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

class RepairKeyColHandle {

	private final BalanceTB bal;

	RepairKeyColHandle(BalanceTB bal) {
		this.bal = bal;
	}

	/**
	 * Returns the ids whose key, rebuilt from the key columns, differs from the stored key column.
	 */
	List<Object> checkBalKeyCol(Collection<?> balIds) {
		List<Object> resultId = new ArrayList<>(balIds.size());
		List<String> keyCols = bal.getKeyCols();
		StringBuilder cols = new StringBuilder();
		cols.append("id");
		cols.append(',').append("keycol");
		cols.append(',').append(StringUtils.join(keyCols, ","));
		QFilter fs = new QFilter("id", "in", balIds);

		try (DataSet balData = QueryServiceHelper.queryDataSet("checkBalKeyCol", this.bal.getName(), cols.toString(),
				fs.toArray(), null)) {
			for (Row row : balData) {
				if (!BalInnerUtil.calKeyStr(row, keyCols).equals(row.getString("keycol"))) {
					resultId.add(row.getLong("id"));
				}
			}
		}
		return resultId;
	}

	void repairBalKeyCol(Collection<?> balIds) {
		// Null or empty input does nothing; a balance that is neither a period nor a real-time
		// balance is left unchanged.
		if (balIds == null || balIds.isEmpty()) {
			return;
		}
		if (this.bal.isPerBal()) {
			this.repairPerBalKeyCol(balIds);
		} else if (this.bal.isRealBal()) {
			this.repairRealBalKeyCol(balIds);
		}
	}

	/**
	 * Updates every changed period row by id, and changes snapshot keys per distinct old/new pair.
	 */
	private void repairPerBalKeyCol(Collection<?> balIds) {
		int size = balIds.size();
		List<String> keyCols = bal.getKeyCols();
		StringBuilder cols = new StringBuilder();
		cols.append("id");
		cols.append(',').append("keycol");
		cols.append(',').append(StringUtils.join(keyCols, ","));

		QFilter fs = new QFilter("id", "in", balIds);
		try (DataSet balanceData = QueryServiceHelper.queryDataSet("repairPerBalKeyCol", this.bal.getName(),
				cols.toString(), fs.toArray(), null)) {
			String key = null;
			String oldKey = null;
			List<Object[]> balParam = new ArrayList<>(size);
			List<Object[]> spParam = new ArrayList<>(size);
			Set<String> paramSet = new HashSet<>(size);
			for (Row row : balanceData) {
				key = BalInnerUtil.calKeyStr(row, keyCols);
				oldKey = row.getString("keycol");
				if (!key.equals(oldKey)) {
					balParam.add(new Object[] { key, row.getLong("id") });
					// Two period rows that both move from key A to key B give two balance updates
					// but only one snapshot update, which is keyed on A.
					if (paramSet.add(key + oldKey)) {
						spParam.add(new Object[] { key, oldKey });
					}
				}
			}
			this.batchUpdateKeyCol(balParam, spParam);
		}
	}

	/**
	 * Real-time rows must end up with distinct keys, so new keys are checked for clashes before
	 * any write.
	 */
	private void repairRealBalKeyCol(Collection<?> balIds) {
		int size = balIds.size();
		List<String> keyCols = bal.getKeyCols();
		StringBuilder cols = new StringBuilder();
		cols.append("id");
		cols.append(',').append("keycol");
		cols.append(',').append(StringUtils.join(keyCols, ","));
		List<Object[]> msgs = new ArrayList<>();

		QFilter fs = new QFilter("id", "in", balIds);
		try (DataSet balanceData = QueryServiceHelper.queryDataSet("repairRealBalKeyCol", this.bal.getName(),
				cols.toString(), fs.toArray(), null)) {
			String key = null;
			String oldKey = null;
			Map<String, Object> newKeyMap = new HashMap<>(size);
			Map<Object, String> oldKeyMap = new HashMap<>(size);
			Object id = null;
			Object exsistKeyId = null;
			for (Row row : balanceData) {
				key = BalInnerUtil.calKeyStr(row, keyCols);
				oldKey = row.getString("keycol");
				id = row.getLong("id");
				if (!key.equals(oldKey)) {
					exsistKeyId = newKeyMap.get(key);
					// A second row in this batch that computes the same new key is recorded as a
					// conflict: its id, new key, old key and the id that claimed the key first.
					if (exsistKeyId != null) {
						msgs.add(new Object[] { id, key, oldKey, exsistKeyId });
					} else {
						newKeyMap.put(key, id);
						oldKeyMap.put(id, oldKey);
					}
				}
			}
			if (!newKeyMap.isEmpty()) {
				this.batchUpdateKeyCol(msgs, newKeyMap, oldKeyMap);
			}
		}
	}

	/**
	 * Keys already present in the table are dropped from the update and reported; any conflict, in
	 * the batch or in the table, throws before the update, so the batch writes nothing.
	 */
	private void batchUpdateKeyCol(List<Object[]> msgs, Map<String, Object> newKeyMap,
			Map<Object, String> oldKeyMap) {
		Set<String> existKeys = this.checkExistKeyCol(msgs, newKeyMap, oldKeyMap);

		// Sizes the lists for the keys that are left after the existing keys are removed.
		int len = newKeyMap.size() - existKeys.size(); // 避免扩容
		List<Object[]> params = new ArrayList<>(len);
		List<Object[]> spParams = new ArrayList<>(len);

		String key = null;
		Object id = null;
		for (Map.Entry<String, Object> entry : newKeyMap.entrySet()) {
			key = entry.getKey();
			if (!existKeys.contains(key)) {
				id = entry.getValue();
				params.add(new Object[] { key, id });
				spParams.add(new Object[] { key, oldKeyMap.get(id) });
			}
		}

		if (!msgs.isEmpty()) {
			String msg = this.buildMsg(msgs);
			throw new RuntimeException(msg);
		}

		this.batchUpdateKeyCol(params, spParams);
	}

	/**
	 * Message header, then one line per conflict giving the id, new key, old key and conflicting
	 * id.
	 */
	private String buildMsg(List<Object[]> msgs) {
		StringBuilder msg = new StringBuilder();
		msg.append(ResManager.loadKDString("修复KEYCOL时出现冲突，请根据日志先处理好冲突的KEYCOL", "RepairTaskUtil_1",
				"bos-biz-balance"));
		msg.append("\r\n");
		msg.append(ResManager.loadKDString("准备更新的ID，新计算的KEYCOL，历史的KEYCOL，冲突的ID。", "RepairTaskUtil_2",
				"bos-biz-balance"));
		for (Object[] info : msgs) {
			msg.append("\r\n");
			msg.append(StringUtils.join(info, ","));
		}
		return msg.toString();
	}

	/**
	 * Looks up rows that already hold one of the new keys; each hit pairs the id that wants the
	 * key with the id that holds it.
	 */
	private Set<String> checkExistKeyCol(List<Object[]> msgs, Map<String, Object> newKeyMap,
			Map<Object, String> oldKeyMap) {
		Set<String> existKeys = new HashSet<>(newKeyMap.size());
		QFilter fs = new QFilter("keycol", "in", newKeyMap.keySet());
		try (DataSet datas = QueryServiceHelper.queryDataSet("getExsistKeyCol", this.bal.getName(), "keycol,id",
				fs.toArray(), null)) {
			String key = null;
			Object id = null;
			for (Row row : datas) {
				key = row.getString("keycol");
				existKeys.add(key);
				id = newKeyMap.get(key);
				// Conflict lines stop being added once the list reaches 1000, which keeps the
				// error message bounded.
				if (msgs.size() < 1000) { // NOSONAR
					msgs.add(new Object[] { id, key, oldKeyMap.get(id), row.get("id") });
				}
			}
		}
		return existKeys;
	}

	/**
	 * The balance rows are updated by fid and the snapshot rows by their old key value, inside one
	 * new transaction; any failure marks it for rollback, so neither table is left half-updated.
	 */
	private void batchUpdateKeyCol(List<Object[]> params, List<Object[]> spParams) {
		if (!params.isEmpty()) {
			try (TXHandle tx = TX.requiresNew("BAL_RECAL_KEYCOL")) {
				try {
					StringBuilder updateSql = new StringBuilder(" UPDATE ");
					updateSql.append(this.bal.getTb());
					updateSql.append(" SET ").append("fkeycol").append(" = ? WHERE ").append("fid").append(" = ? ");
					DB.executeBatch(this.bal.getDbRoute(), updateSql.toString(), params);
					updateSql = new StringBuilder(" UPDATE ");
					updateSql.append(this.bal.getSnapshotTb());
					updateSql.append(" SET ").append("fkeycol").append(" = ? WHERE ");
					updateSql.append("fkeycol").append(" = ? ");
					DB.executeBatch(this.bal.getDbRoute(), updateSql.toString(), spParams);
				} catch (Throwable t) {
					tx.markRollback();
					throw t;
				}
			}
		}
	}
}
