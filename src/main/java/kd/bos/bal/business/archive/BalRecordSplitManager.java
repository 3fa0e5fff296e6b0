/*
 * Entry point for record split (archiving of zero balance rows) used by the engine and by the
 * revert task: restoring archived rows from the column-backup table by keycol or by id, and
 * processing a record split task message.
 */
package kd.bos.bal.business.archive;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.common.BalPoolUtil;
import kd.bos.bal.common.TaskMsg;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BalRecordSplitManager {

    public static Map<String, DynamicObject> loadBalBackRecordByKeycol(BalanceTB bal, Collection<String> keys) {
        return RecordSplitUtil.loadBalBackRecordByKeycol(bal, keys);
    }

    /**
     * Saves the archived rows of the given ids back into the balance table as loaded (the save does
     * not touch their modify date) and removes them from the backup table in one new transaction.
     */
    public static void revertRecordById(BalanceTB bal, Collection<Long> balIds) {
        if (balIds.isEmpty()) {
            return;
        }
        Set<String> keys = new HashSet<>(balIds.size());
        SqlBuilder select = new SqlBuilder();
        select.append("SELECT FKEYCOL FROM " + bal.getColBackTb() + " WHERE").appendIn("FID", balIds.toArray());
        try (DataSet datas = DB.queryDataSet("revertRecordById", bal.getDbRoute(), select)) {
            for (Row row : datas) {
                keys.add(row.getString("FKEYCOL"));
            }
        }
        Map<String, DynamicObject> records = loadBalBackRecordByKeycol(bal, keys);
        if (records.isEmpty()) {
            return;
        }
        try (TXHandle tx = TX.requiresNew("revertRecordById")) {
            try {
                OperateOption option = OperateOption.create();
                option.setVariableValue("updateModifyDate", "false");
                SaveServiceHelper.save(records.values().toArray(new DynamicObject[0]), option);
                SqlBuilder delete = new SqlBuilder();
                delete.append("DELETE FROM " + bal.getColBackTb() + " WHERE").appendIn("FKEYCOL", records.keySet().toArray());
                DB.execute(bal.getDbRoute(), delete);
            } catch (Throwable t) {
                tx.markRollback();
                throw t;
            }
        }
    }

    /**
     * Publishes the sub-tasks of a record split or revert task on another executor; the task's ver
     * names the column list its archived rows are written with, and a failure to apply it is saved
     * on the task like any other build error.
     */
    public static void buildTask(final DynamicObject task) {
        BalPoolUtil.executeByOtherExecutor(() -> new RecordSplitTaskHandle() {
            @Override
            protected void checkTask(DynamicObject taskInfo) {
                taskInfo.set("ver", RecordSplitUtil.applyVer4ColList(taskInfo.getString("bal.id")));
            }
        }.buildTask(task));
    }

    public static void consumerTask(final TaskMsg msg) {
        new RecordSplitTaskHandle().consumerTask(msg);
    }
}
