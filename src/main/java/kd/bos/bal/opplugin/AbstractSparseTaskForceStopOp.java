/*
 * Sets opresult on the operated rows at the end of the transaction and saves them: "D" for
 * forcestop and "B" for restoretask. Any other operation key leaves the rows untouched and skips
 * the save.
 */
package kd.bos.bal.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AbstractSparseTaskForceStopOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // opresult must be loaded for updateOpResult to set and save it.
        e.getFieldKeys().add("opresult");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String key = e.getOperationKey();
        if ("forcestop".equals(key)) {
            updateOpResult(e, "D");
        } else if ("restoretask".equals(key)) {
            updateOpResult(e, "B");
        }
    }

    /**
     * Every row gets the same value, and the save runs inside the operation's own transaction.
     */
    private void updateOpResult(EndOperationTransactionArgs e, String opResult) {
        DynamicObject[] datas = e.getDataEntities();
        for (DynamicObject data : datas) {
            data.set("opresult", opResult);
        }
        SaveServiceHelper.save(datas);
    }
}
