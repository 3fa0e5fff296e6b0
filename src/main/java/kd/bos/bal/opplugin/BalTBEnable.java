/*
 * After the enable operation's transaction, the cached rule version of each enabled balance table
 * is updated by its number. All numbers are then passed, together with the operation key, to
 * BalVerHandle to save versions. Only the number field is loaded, since that is all the hook
 * reads.
 */
package kd.bos.bal.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.metadata.balance.BalVerHandle;
import kd.bos.metadata.balance.BalanceRuleCacheUtils;

/**
 * 余额表启用操作。
 */
public class BalTBEnable extends AbstractOperationServicePlugIn {

    /**
     * 预加载当前界面对象的bal名字段。
     *
     * @param e 事件参数。
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("number");
    }

    /**
     * 事务执行完毕后处理，刷新并保存余额表版本。
     *
     * @param e 事件参数。
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        // Only null is checked; an empty array still reaches trySaveBalVer4Op, with an empty list.
        if (datas == null) {
            return;
        }

        List<String> bals = new ArrayList<>(8);
        for (DynamicObject data : datas) {
            String bal = data.getString("number");
            BalanceRuleCacheUtils.updateBalVersion(bal);
            bals.add(bal);
        }

        new BalVerHandle().trySaveBalVer4Op(e.getOperationKey(), bals);
    }

}
