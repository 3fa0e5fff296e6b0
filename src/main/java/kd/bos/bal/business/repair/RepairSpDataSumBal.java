/*
 * Checks and repairs the balance table named by seqEntityName and hands the actual work to
 * RepairSpDataSumBalHandle. The constructor rejects an archive split period that cannot be used
 * with year-level receive/issue columns. handleFs builds the filters and raises the start id.
 * checkData stores the key columns the handle reports in resultId, and repair4Check repairs by
 * those keys, while repairData repairs by balance ids.
 */
package kd.bos.bal.business.repair;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import kd.bos.bal.business.core.BalInnerUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.balance.BizDataType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

class RepairSpDataSumBal extends RepairBase {

	/**
	 * These initializers run after super(taskInfo) returns, so they see whatever RepairBase has
	 * put in seqEntityName.
	 */
	private final BalanceTB bal = BalanceTB.getBalanceTB(seqEntityName);
	private final RepairSpDataSumBalHandle handle = new RepairSpDataSumBalHandle(bal);

	public RepairSpDataSumBal(DynamicObject taskInfo) {
		super(taskInfo);
		checkSplitPeriod();
	}

	private void checkSplitPeriod() {
		int splitPeriod = handle.getSplitPeriod();
		if (!bal.isPerBal() || splitPeriod <= 0) {
			return;
		}
		boolean hasYearCol = !bal.getColsByDataType(BizDataType.YEAR_IN, BizDataType.YEAR_OUT).isEmpty();
		// A split period passes only if its last two digits are 01: 202401 % 100 is 1 and passes,
		// while 202406 % 100 is 6 and throws.
		if (!hasYearCol || splitPeriod % 100 == 1) {
			// 无带年字段，或者按年第一期设置，正确
			return;
		}
		String msg = ResManager.loadKDString("带年收发字段的余额表，只能按年第一期设置归档期间。",
				"BAL-E-0003", "bos-biz-balance", new Object[0]);
		throw new KDBizException(msg);
	}

	@Override
	public void checkData(TreeSet<Object> balIds) {
		List<String> keyCols = handle.checkSpDataSumBal(new ArrayList<>(balIds));
		resultId.addAll(keyCols);
		// This is called after each checked batch with the run's start time and the value 30.
		BalInnerUtil.checkStopTask(startTime, 30);
	}

	@Override
	protected void repair4Check(List<?> keyCols) {
		handle.repairSpDataSumBalByKey((List) keyCols);
	}

	@Override
	protected void repairData(TreeSet<Object> balIds) {
		handle.repairSpDataSumBal(balIds);
	}

	@Override
	protected DynamicObject buildRepairRecord(List<?> dataIds, boolean status) {
		DynamicObject record = super.buildRepairRecord(dataIds, status);
		record.set("bal", bal.getName());
		return record;
	}

	@Override
	protected void handleFs() {
		// In range "D" the filter comes from parseBalFs. Otherwise a resume point limits the rows
		// by modify time when the table has that column, and by id when it does not.
		if ("D".equals(opRange)) {
			appendFs(parseBalFs());
		} else if (point != null) {
			String modifyTimeCol = bal.getModifyTimeCol();
			if (modifyTimeCol != null) {
				appendFs(new QFilter(modifyTimeCol, ">=", new Date(point.getTimePoint())));
			} else {
				this.fromId = Math.max(point.getIdPoint(), fromId);
			}
		}
		if ("B".equals(taskMode)) {
			this.fromId = Math.max(lastSuccessId.longValue(), fromId);
		}
		if (bal.isPerBal()) {
			// For period balance tables only rows whose end-period column equals 999999 are
			// checked.
			appendFs(new QFilter(bal.getEndPeriodCol(), "=", 999999));
		}
	}

	@Override
	protected String getTaskType4Point() {
		return "C";
	}

	@Override
	protected String buildParamMsg() {
		String msg = super.buildParamMsg();
		if (bal.isPerBal()) {
			msg += ", splitPeriod = " + handle.getSplitPeriod();
			msg += ", archInfo = " + handle.getArchInfo();
		}
		return msg;
	}
}
