/*
 * Finds bills that still have status "A" rows written by an update rule that must already be
 * disabled, and rolls those rows back. The constructor loads the rule from UpdateRuleCache and
 * fails if it is missing. checkData then runs handleFs to raise fromId, queries the task's
 * sparse-sequence table for distinct bill ids in the half-open range [fromId, toId), collects them
 * in resultId and can drop archived bills. repair sets isRepair, reruns the checks and rolls
 * resultId back in sorted batches. Progress is recorded as toId only when the range is bounded.
 */
package kd.bos.bal.business.repair;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;

class RepairRuleDisable extends RepairBase {

	private final UpdateRule rule;
	private boolean isRepair = false;

	public RepairRuleDisable(DynamicObject taskInfo) {
		super(taskInfo);
		// A zero start is raised to 1, so the range query never begins below id 1.
		fromId = fromId == 0 ? 1 : fromId;
		String ruleId = taskInfo.getString("rule.id");
		rule = UpdateRuleCache.getUpdateRuleFromCache(ruleId);
		if (rule == null) {
			throw new KDBizException(ResManager.loadKDString("规则解析失败：rule is null。", "RepairRuleDisable_1",
					"bos-biz-balance", new Object[0]));
		}
		// resultId is a HashSet sized to the batch; filterArchBills casts it back to HashSet, so
		// it must stay one.
		resultId = new HashSet<>(batch);
		initSpDataArchInfo(rule.getBalanceTB());
	}

	@Override
	protected void checkUpdateRule() {
		if (rule.isEnable()) {
			throw new KDBizException(ResManager.loadKDString("规则不能是启用的。", "RepairRuleDisable_0",
					"bos-biz-balance", new Object[0]));
		}
	}

	@Override
	protected void checkData() {
		checkUpdateRule();
		handleFs();
		taskInfo.set("param_tag", buildParamMsg());
		// handleFs may raise fromId to or past toId; the range is then empty, so no query runs,
		// progress is not recorded and no archive filtering happens.
		if (fromId >= toId) {
			// 不在范围内
			return;
		}

		String actualTb = taskInfo.getString("sparseseq.actualtb");
		String dbKey = taskInfo.getString("sparseseq.dbkey");
		SqlBuilder sql = new SqlBuilder();
		sql.append("SELECT DISTINCT", new Object[0]).append("fbillid", new Object[0]).append("FROM", new Object[0])
				.append(actualTb, new Object[0]);
		// With fromId 1 and toId 1001 the query covers ids 1 through 1000; id 1001 belongs to the
		// next range.
		sql.append("WHERE", new Object[0]).append("fbillid>=?", new Object[] { fromId });
		sql.append("AND", new Object[0]).append("fbillid<?", new Object[] { toId });
		sql.append("AND", new Object[0]).append("fupdateruleid=?", new Object[] { rule.getId() });
		sql.append("AND", new Object[0]).append("fstatus=?", new Object[] { "A" });
		try (DataSet balData = DB.queryDataSet("CheckBillIsDel.check", DBRoute.of(dbKey), sql)) {
			for (Row row : balData) {
				resultId.add(row.getLong("fbillid"));
			}
		}
		// In check-only runs progress is saved here. In repair runs it waits until repair() has
		// rolled the bills back, so a failed rollback does not move lastSuccessId past bills it
		// did not fix.
		if (toId < Long.MAX_VALUE && !isRepair) {
			setLastSuccessId(toId);
		}
		filterArchBills();
	}

	private void filterArchBills() {
		// The archive lookup is skipped when it is turned off or when there is nothing left to
		// filter.
		if (!checkArchBill || resultId.isEmpty()) {
			return;
		}
		String actualTb = taskInfo.getString("sparseseq.actualtb");
		BalanceTB bal = rule.getBalanceTB();
		ArchBillHandle archHandle = new ArchBillHandle(bal, actualTb, limitPer, minBillId);
		Set<Object> archBills = archHandle.filterArchBillsByRule((HashSet) resultId, rule.getId());
		if (!archBills.isEmpty()) {
			resultId.removeAll(archBills);
			BalLogUtil.warn("filterArchBills, ignore billIds = {}", archBills);
		}
	}

	@Override
	protected void repair4Check(List<?> dataIds) {
		RepairTaskUtil.repair4rollBack(rule, dataIds);
	}

	@Override
	protected DynamicObject buildRepairRecord(List<?> dataIds, boolean status) {
		DynamicObject record = super.buildRepairRecord(dataIds, status);
		record.set("bal", rule.getBalanceNo());
		record.set("rule", rule.getId());
		record.set("bill", rule.getEntityNumber());
		return record;
	}

	@Override
	public void repairData(TreeSet<Object> ids) {
		RepairTaskUtil.repair4rollBack(rule, ids);
	}

	@Override
	public void repair() {
		isRepair = true;
		this.checkUpdateRule();
		this.checkData();
		if (!resultId.isEmpty()) {
			// Each batch is a sorted TreeSet, so every rollback call gets ascending ids; with
			// batch 1000 and 2500 found bills the calls get 1000, 1000 and 500 ids.
			TreeSet<Object> ids = new TreeSet<>();
			for (Object billId : resultId) {
				ids.add(billId);
				if (ids.size() >= batch) {
					this.repairData(ids);
					ids.clear();
				}
			}
			if (!ids.isEmpty()) {
				this.repairData(ids);
			}
			// resultId is cleared so the bills just rolled back are not handled again if repair
			// runs once more.
			resultId.clear();
		}

		if (fromId < toId && toId < Long.MAX_VALUE) {
			setLastSuccessId(toId);
		}
	}

	@Override
	protected void handleFs() {
		// Two lower bounds apply in order: minBillId, then, in task mode "B", the last successful
		// id. With fromId 1, minBillId 500 and lastSuccessId 800, the scan starts at 800.
		if (minBillId > fromId) {
			this.fromId = minBillId;
		}
		if ("B".equals(taskMode)) {
			this.fromId = Math.max(lastSuccessId.longValue(), fromId);
		}
	}

	@Override
	protected String buildParamMsg() {
		String msg = super.buildParamMsg();
		msg += ", minBillId = " + minBillId;
		return msg;
	}

	@Override
	protected void checkData(TreeSet<Object> dataIds) {
		throw new UnsupportedOperationException("checkData not implemented yet, because can not use.");
	}

	@Override
	protected String getTaskType4Point() {
		return "E";
	}

}
