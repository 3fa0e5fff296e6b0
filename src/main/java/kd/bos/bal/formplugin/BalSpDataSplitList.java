/*
 * List plugin whose "showtask" button opens the split task list filtered by parenttask. The filter
 * uses the selected row's key, and nothing opens unless exactly one row is selected.
 */
package kd.bos.bal.formplugin;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class BalSpDataSplitList extends AbstractListPlugin {

	@Override
	public void itemClick(ItemClickEvent e) {
		super.itemClick(e);
		String key = e.getItemKey();
		if (key.equals("showtask")) {
			this.showTask();
		}
	}

	private void showTask() {
		Object[] pk = PageUtil.getOnlyOnePK(this.getView(), this.getSelectedRows());
		if (pk != null) {
			PageUtil.showSpDataSplitTaskList(this.getView(), new QFilter("parenttask", "=", pk[0]));
		}
	}
}
