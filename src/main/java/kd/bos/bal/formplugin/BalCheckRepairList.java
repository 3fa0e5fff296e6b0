package kd.bos.bal.formplugin;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 校验任务列表。
 * 
 */
public class BalCheckRepairList extends AbstractListPlugin {

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        switch (key) {
        case "showtask":
            showTask();
            break;
        case "showrepair":
            showRepair();
            break;
        }
    }

    private void showRepair() {
        // Nothing opens when getOnlyOnePK returns null. Only the first key is used, and repair
        // records are matched on their task field.
        Object[] pk = PageUtil.getOnlyOnePK(this.getView(), this.getSelectedRows());
        if (pk != null) {
            PageUtil.showRepairList(this.getView(), new QFilter("task", "=", pk[0]));
        }
    }

    private void showTask() {
        // Subtasks are found through their parenttask field.
        Object[] pk = PageUtil.getOnlyOnePK(this.getView(), this.getSelectedRows());
        if (pk != null) {
            PageUtil.showTaskList(this.getView(), new QFilter("parenttask", "=", pk[0]));
        }
    }

}
