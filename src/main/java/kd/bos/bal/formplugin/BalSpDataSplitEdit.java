/*
 * Keeps the split form's time point and its derived ID point within the bounds allowed for the
 * chosen balance, and sets the data type field. A change to "bal" re-bounds the time point, then
 * sets spdatatype from the balance's archive info. A change to "timepoint" only re-bounds it. The
 * upper bound comes from the balance config's limit day and the lower bound from the creation time
 * of the archive info's limit ID. The toolbar "showtask" item opens the task list filtered to this
 * record as parent task.
 */
package kd.bos.bal.formplugin;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bal.business.archive.BalSpDataSplitManager;
import kd.bos.bal.business.archive.SpDataArchInfo;
import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.common.BalUtil;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public class BalSpDataSplitEdit extends AbstractBasePlugIn {

	private static final String F_BAL_ID = "bal.id";
	private static final String F_SP_DATA_TYPE = "spdatatype";
	private static final String F_BAL = "bal";
	private static final String F_TIME_POINT = "timepoint";
	private static final String F_ID_POINT = "idpoint";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this listener on "toolbarap", itemClick would never receive the "showtask" key.
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		switch (name) {
		case F_BAL:
			this.balChanged();
			break;
		case F_TIME_POINT:
			this.timePointChanged();
			break;
		default:
			break;
		}
	}

	private void timePointChanged() {

		// 时点改变，重新设置时间，设置ID
		this.reSetPointInfo();
	}

	private void balChanged() {
		// Bounds are reapplied before the type is decided; with a blank bal id this does nothing.
		this.reSetPointInfo();
		// 重新判断余额表状态
		DynamicObject data = this.getModel().getDataEntity();
		String balId = data.getString(F_BAL_ID);

		SpDataArchInfo info = BalSpDataSplitManager.getSpDataArchInfo(balId);

		// No archive info counts as not archived by period, giving type "1".
		boolean isArchDel = info != null && info.isArchByPeriod();
		this.getModel().setValue(F_SP_DATA_TYPE, isArchDel ? "2" : "1");

		// When archived by period the field is locked at "2"; otherwise the user may change it.
		this.getView().setEnable(Boolean.valueOf(!isArchDel), new String[] { F_SP_DATA_TYPE });

	}

	private void reSetPointInfo() {
		DynamicObject data = this.getModel().getDataEntity();
		String balId = data.getString(F_BAL_ID);
		if (StringUtils.isBlank(balId)) {
			return;
		}
		// A null minimum skips the lower check below; the maximum is used unchecked.
		Date maxDate = getMaxLimitDate(balId);
		Date minDate = getMinLimitDate(balId);

		// An empty time point takes the maximum silently; one after the maximum is moved to it
		// with a tip; one before the minimum is moved to the minimum with a tip.
		Date timePoint = data.getDate(F_TIME_POINT);
		if (timePoint == null) {
			timePoint = maxDate;
		} else if (maxDate.before(timePoint)) {
			String dayStr = DateFormatUtils.format(maxDate, "yyyy-MM");
			String msg = ResManager.loadKDString("ID分界点计算不合法，时间分界点不能大于：{0}，已自动调整。", "BAL-E-0062",
					"bos-biz-balance", dayStr);
			this.getView().showTipNotification(msg);
			timePoint = maxDate;
		} else if (minDate != null && minDate.after(timePoint)) {
			String dayStr = DateFormatUtils.format(minDate, "yyyy-MM");
			String msg = ResManager.loadKDString("ID分界点计算不合法，时间分界点不能小于：{0}，已自动调整。", "BAL-E-0063",
					"bos-biz-balance", dayStr);
			this.getView().showTipNotification(msg);
			timePoint = minDate;
		}

		this.getModel().setValue(F_TIME_POINT, timePoint);
		// The ID point is always derived from the final, bounded time point, so the two fields
		// stay consistent.
		this.getModel().setValue(F_ID_POINT, BalUtil.getIdByDate(timePoint));
	}

	private Date getMinLimitDate(String balId) {

		SpDataArchInfo info = BalSpDataSplitManager.getSpDataArchInfo(balId);

		return info == null ? null : BalUtil.getCreateTime(info.getLimitId());
	}

	private Date getMaxLimitDate(String balId) {
		BalConfig config = BalConfig.loadBalConfig(balId);
		int limitDay = config.getSpDataSpiltLimitDay();

		return BalUtil.getDateByDays(limitDay, true);
	}

	@Override
	public void itemClick(ItemClickEvent e) {
		super.itemClick(e);
		String key = e.getItemKey();
		if ("showtask".equals(key)) {
			this.showTask();
		}
	}

	private void showTask() {
		Object pk = this.getModel().getDataEntity().getPkValue();
		// A null or 0L key means the record has not been saved, so there can be no child tasks
		// yet; a tip is shown instead of the list.
		if (pk == null || pk.equals(0L)) {
			this.getView().showTipNotification(ResManager.loadKDString("还未发布子任务。", "BalSpDataSplitEdit_1",
					"bos-biz-balance", new Object[0]));
			return;
		}
		PageUtil.showSpDataSplitTaskList(this.getView(), new QFilter("parenttask", "=", pk));
	}
}
