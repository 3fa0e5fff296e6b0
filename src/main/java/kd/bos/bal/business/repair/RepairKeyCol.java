/*
 * Recomputes the stored key column of balance rows from their key columns and corrects rows where
 * the two no longer match. RepairKeyColHandle does the checking and updating. This class decides
 * which balance ids are scanned: for period balances that exclude the split period, only rows from
 * the split period on are checked.
 */
package kd.bos.bal.business.repair;

import java.util.List;
import java.util.TreeSet;

import kd.bos.bal.business.archive.BalPerRecordSplitManager;
import kd.bos.bal.business.core.BalConfig;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

class RepairKeyCol extends RepairBase {

	private final BalanceTB bal;
	private RepairKeyColHandle handle;
	private int splitPeriod;

	public RepairKeyCol(DynamicObject taskInfo) {
		super(taskInfo);
		this.bal = BalanceTB.getBalanceTB(this.seqEntityName);
		this.handle = new RepairKeyColHandle(this.bal);

		// splitPeriod stays 0 for real-time balances and when the config includes split periods,
		// and then handleFs adds no period filter.
		if (this.bal.isPerBal()) {
			BalConfig cfg = BalConfig.loadBalConfig(this.bal.getName());
			if (!cfg.isIncludeSplitPer()) {
				this.splitPeriod = BalPerRecordSplitManager.getSplitPeriod(this.bal);
			}
		}
	}

	@Override
	public void checkData(TreeSet<Object> balIds) {
		this.resultId.addAll(this.handle.checkBalKeyCol(balIds));
	}

	@Override
	protected void repair4Check(List<?> balIds) {
		this.handle.repairBalKeyCol(balIds);
	}

	@Override
	protected DynamicObject buildRepairRecord(List<?> dataIds, boolean status) {
		DynamicObject record = super.buildRepairRecord(dataIds, status);
		record.set("bal", this.bal.getName());
		return record;
	}

	@Override
	public void repairData(TreeSet<Object> balIds) {
		this.handle.repairBalKeyCol(balIds);
	}

	@Override
	protected void handleFs() {
		if (this.splitPeriod > 0) { // 只修复分表期间及之后的数据
			this.appendFs(new QFilter(bal.getPeriodCol(), ">=", this.splitPeriod));
		}
		// Range "D" applies the balance filter; otherwise a recorded point raises the starting id.
		if ("D".equals(this.opRange)) {
			this.appendFs(parseBalFs());
		} else if (this.point != null) {
			this.fromId = Math.max(point.getIdPoint(), this.fromId);
		}
		// Mode "B" resumes from the last successful repair when that id is higher.
		if ("B".equals(this.taskMode)) {
			// 修复范围为从上次成功的修复任务至当前时间点
			this.fromId = lastSuccessId > fromId ? lastSuccessId : fromId;
		}
	}

	@Override
	protected String getTaskType4Point() {
		// Marks points recorded by this task as key-column points.
		return "A";
	}

	@Override
	protected String buildParamMsg() {
		String msg = super.buildParamMsg();
		if (this.bal.isPerBal()) {
			msg += ", splitPeriod = " + splitPeriod;
		}
		return msg;
	}
}
