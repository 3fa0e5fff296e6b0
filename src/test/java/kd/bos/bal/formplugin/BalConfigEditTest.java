/*
 * Drives the bal_config form through the form harness. It checks that nt_tx_bs opens at 50 and
 * that reset brings it back to 50 after a change. It then saves new values and reads them back,
 * once through the parameter view and once through a form reopened from storage, and deletes the
 * saved record at the end.
 */
package kd.bos.bal.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bal.Forms;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.bos.form.control.CodeEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

class BalConfigEditTest {

	@Test
	void defaultsResetSaveAndTheSavedValuesAreRead() {
		FormView view = Forms.open("bal_config", null);
		IDataModel model = view.getModel();
		assertEquals(50, model.getValue("nt_tx_bs"));
		model.setValue("nt_tx_bs", 70);
		// Reset must undo the edit to 70 and bring back the default of 50 that the form showed on
		// open.
		view.click("reset");
		assertEquals(50, model.getValue("nt_tx_bs"));
		model.setValue("bal", "bal_form_test");
		model.setValue("nt_tx_bs", 80);
		model.setValue("oldapistatus", true);
		try {
			view.click("save");
			view.click("showparam");
			assertTrue(((CodeEdit) view.getControl("paramdetail")).getText().contains("\"nt_tx_bs(nt_tx_bs)\":80"));
			view.close();
			// The form is reopened by the saved record's primary key, so it reads from storage.
			// Seeing oldapistatus as true therefore proves that save persisted the value and did
			// not just leave it in the view.
			FormView again = Forms.open("bal_config", model.getDataEntity().getPkValue());
			assertEquals(true, again.getModel().getValue("oldapistatus"));
			again.getModel().setValue("oldapistatus", false);
			again.close();
		} finally {
			// This delete runs even when an assertion fails, so the bal_form_test record does not
			// carry over into later runs.
			DeleteServiceHelper.delete("bal_config", new QFilter("bal", "=", "bal_form_test").toArray());
		}
	}
}
