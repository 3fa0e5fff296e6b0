package kd.bos.bal;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;

/** Opens forms and lists the way the example host does. */
public final class Forms {

	/** A form on new data, or on the record pk when it is not null. */
	public static FormView open(String formId, Object pk) {
		FormShowParameter param = new FormShowParameter();
		param.setFormId(formId);
		if (pk != null) {
			param.setBillStatus(BillOperationStatus.EDIT);
			param.setPkId(pk);
		}
		return FormView.show(param);
	}

	public static ListView list(String entity) {
		ListShowParameter param = new ListShowParameter();
		param.setBillFormId(entity);
		return (ListView) FormView.show(param);
	}
}
