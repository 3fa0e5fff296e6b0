/*
 * Adds a "showtask" toolbar action to the task list. It opens "bal_record_split_task" filtered to
 * tasks whose "parenttask" is the selected row's key.
 */
package kd.bos.bal.formplugin;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * Description 任务列表界面
 */
public class BalRecordSplitList extends AbstractListPlugin {
    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        if (key.equals("showtask")) {
            showTask();
        }
    }

    private void showTask() {
        Object[] pk = PageUtil.getOnlyOnePK(getView(), getSelectedRows());
        // A null result from getOnlyOnePK opens nothing.
        if (pk != null) {
            ListShowParameter param = PageUtil.buildShowList("bal_record_split_task", new QFilter("parenttask", "=", pk[0]));
            getView().showForm(param);
        }
    }

}
