package kd.bos.bal;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;
import kd.bos.orm.query.QFilter;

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

	/** The list of an entity, filtered as a plug-in may filter a list it opens. */
	public static ListView list(String entity, QFilter filter) {
		ListShowParameter param = new ListShowParameter();
		param.setBillFormId(entity);
		param.getListFilterParameter().setFilter(filter);
		return (ListView) FormView.show(param);
	}
}
