package kd.bos.bal.common;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Helpers of the module's form plug-ins: F7 listeners and filters, the key of the operation about to run.
 */
public class FormUtil {

	/** The plug-in must be a BeforeF7SelectListener; it is told before the F7 of each field opens. */
	public static void addF7Listener(AbstractFormPlugin plugin, String... fieldKeys) {
		for (String key : fieldKeys) {
			BasedataEdit edit = plugin.getView().getControl(key);
			edit.addBeforeF7SelectListener((BeforeF7SelectListener) plugin);
		}
	}

	public static void addF7Filter(BeforeF7SelectEvent evt, QFilter fs) {
		((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(fs);
	}

	public static String getOpKey(BeforeDoOperationEventArgs e) {
		return ((FormOperate) e.getSource()).getOperateKey();
	}
}
