// Stand-in for the host platform: an operation of a form or list, created from the operation's metadata. It runs
// beforeDoOperation, invokeOperation (by default the entity's operation service on the form's object or the
// list's selected records) and afterDoOperation.
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormOperate {
    private IFormView view;
    private String operateKey;

    public void setView(IFormView view) {
        this.view = view;
    }

    public void initialize(Map<String, Object> opMeta) {
        operateKey = (String) opMeta.get("key");
    }

    public IFormView getView() {
        return view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getEntityId() {
        return view.getEntityId();
    }

    public ListSelectedRowCollection getListSelectedData() {
        return ((IListView) view).getSelectedRows();
    }

    protected OperationResult invokeOperation() {
        List<DynamicObject> datas = new ArrayList<>();
        if (view instanceof IListView) {
            for (ListSelectedRow row : getListSelectedData()) {
                datas.add(BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), getEntityId()));
            }
        } else {
            datas.add(view.getModel().getDataEntity(true));
        }
        return OperationServiceHelper.executeOperate(operateKey, getEntityId(), datas.toArray(new DynamicObject[0]),
                OperateOption.create());
    }

    /** Runs the operation as the form does; null when a plug-in cancelled it. */
    public OperationResult execute() {
        FormView form = (FormView) view;
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(this);
        form.fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            form.print("operation " + operateKey + " cancelled");
            return null;
        }
        OperationResult result = invokeOperation();
        form.fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(this, operateKey, result)));
        form.print("operation " + operateKey + (result == null || result.isSuccess() ? " done"
                : " failed: " + result.getMessage()));
        return result;
    }
}
