/*
 * Adds a "showver" toolbar action to the balance list. It opens the "bal_balance_ver" list,
 * filtered to the versions of the selected balance.
 */
package kd.bos.bal.formplugin;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class BalList extends AbstractListPlugin {
    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        if (key.equals("showver")) {
            showVer();
        }
    }

    private void showVer() {
        Object[] pk = PageUtil.getAtMostOnePK(getView(), getSelectedRows());
        QFilter fs = null;
        // A null result from getAtMostOnePK stops the action. An empty array passes this check but
        // builds no filter, so fs stays null.
        if (pk == null) {
            return;
        }
        if (pk.length >= 1) {
            fs = new QFilter("bal", "=", pk[0]);
        }
        ListShowParameter param = PageUtil.buildShowList("bal_balance_ver", fs);
        getView().showForm(param);
    }

}
