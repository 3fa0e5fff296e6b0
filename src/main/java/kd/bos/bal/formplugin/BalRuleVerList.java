/*
 * Adds a "showrule" toolbar action to the rule version list. It opens the
 * "bal_balanceupdateruleedit" form in a new main tab, passing the selected version record's key as
 * the custom parameter "rule_ver_id".
 */
package kd.bos.bal.formplugin;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class BalRuleVerList extends AbstractListPlugin {

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        if (key.equals("showrule")) {
            showVer();
        }
    }

    private void showVer() {
        Object[] pk = PageUtil.getOnlyOnePK(getView(), getSelectedRows());
        // A null result from getOnlyOnePK opens nothing.
        if (pk != null) {
            showRuleEditForm(pk[0]);
        }
    }

    private void showRuleEditForm(Object verRecordId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bal_balanceupdateruleedit");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The receiving form reads this key to find which version record to load.
        showParameter.setCustomParam("rule_ver_id", verRecordId);
        getView().showForm(showParameter);
    }

}
