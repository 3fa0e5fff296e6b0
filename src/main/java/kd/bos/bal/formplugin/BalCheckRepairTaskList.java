package kd.bos.bal.formplugin;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 校验子任务。
 * 
 */
public class BalCheckRepairTaskList extends AbstractListPlugin {

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        if (key.equals("showrepair")) {
            showRepair();
        }
    }

    private void showRepair() {
        Object[] pk = PageUtil.getOnlyOnePK(this.getView(), this.getSelectedRows());
        if (pk != null) {
            // Repair records are matched by subtaskid here, not by task as in the parent task
            // list.
            PageUtil.showRepairList(this.getView(), new QFilter("subtaskid", "=", pk[0]));
        }
    }

}
