/*
 * Prepares a balance log record for display. The full billids_tag is shown cut to 95 characters.
 * When a bill entity is set, the bracketed ID list is parsed and the matching bill numbers are
 * looked up. Those numbers are shown truncated, with the full list kept in billnos_tag. Finally
 * the dirty flag is cleared so these derived values do not count as edits.
 */
package kd.bos.bal.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.StringUtils;

public class BalanceLogEdit extends AbstractBasePlugIn {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		this.loadBillNos();
		this.getModel().setDataChanged(false);
	}

	private void loadBillNos() {

		DynamicObject data = this.getModel().getDataEntity();
		String idStr = data.getString("billids_tag");
		if (StringUtils.isBlank(idStr)) {
			return;
		}
		this.getModel().setValue("billids", PageUtil.getPrecis(idStr));

		DynamicObject bill = data.getDynamicObject("billname");
		if (bill == null) {
			return;
		}
		// For example, "[101,102]" becomes "101,102" and then IDs 101 and 102; "[]" becomes blank
		// and stops here.
		idStr = idStr.replace("[", "").replace("]", "");
		if (StringUtils.isBlank(idStr)) {
			return;
		}
		String[] idStrs = idStr.split(",");
		List<Long> ids = new ArrayList<>(idStrs.length);
		for (String stringId : idStrs) {
			ids.add(Long.valueOf(stringId));
		}

		// The billname object's id is used as the entity name to query.
		String billEntity = bill.getString("id");

		String nos = PageUtil.loadBillNoById(billEntity, ids);
		this.getModel().setValue("billnos", PageUtil.getPrecis(nos));
		this.getModel().setValue("billnos_tag", nos);
	}

}
