/*
 * Before the operation transaction, rebuilds the physical table of each selected balance table by
 * passing its number, its table name and its entity's DB route key to BalSpTbUpgrade.upgradeTB.
 */
package kd.bos.bal.opplugin;

import kd.bos.bal.mservice.BalSpTbUpgrade;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class BalTBRebuildTb extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("tablename");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        if (datas == null) {
            return;
        }

        for (DynamicObject data : datas) {
            rebuildTb(data);
        }
    }


    private void rebuildTb(DynamicObject data) {
        String bal = data.getString("number");
        String balTb = data.getString("tablename");
        // Entities lacking either the number or the table name are skipped without error.
        if (StringUtils.isAnyBlank(bal, balTb)) {
            return;
        }
        // The type stays null when the metadata lookup throws, which skips the upgrade; otherwise
        // the entity's DB route key selects the database that holds the table.
        MainEntityType type = null;
        try {
            type = MetadataServiceHelper.getDataEntityType(bal);
        } catch (Throwable ignored) {
            // 元数据获取失败时跳过重建
        }
        if (type != null) {
            new BalSpTbUpgrade().upgradeTB(bal, balTb, type.getDBRouteKey());
        }
    }

}
