/*
 * Before binding a repair record, reads its comma-separated id list from "repairrecord_tag" and
 * shows a short form of it in "repairrecord". When a bill entity is set, it also looks up the bill
 * numbers for those ids and fills "repairno" and "repairno_tag". If parsing or lookup fails, those
 * fields hold a localized message and the parsed exception text instead.
 */
package kd.bos.bal.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bal.common.BalLogUtil;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.StringUtils;

public class BalRepairRecordEdit extends AbstractBillPlugIn {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        loadBillNos();
        getModel().setDataChanged(false);
    }

    private void initNos(String billEntity, String idStr) {
        try {
            // For example, "101,102" gives [101, 102]. Long.parseLong does not trim, so "101, 102"
            // throws NumberFormatException on " 102", which lands in the catch below.
            String[] idArr = idStr.split(",");
            List<Long> ids = new ArrayList<>(idArr.length);
            for (String id : idArr) {
                ids.add(Long.parseLong(id));
            }
            String nos = PageUtil.loadBillNoById(billEntity, ids);
            getModel().setValue("repairno", PageUtil.getPrecis(nos));
            getModel().setValue("repairno_tag", nos);
        } catch (Exception e) {
            DynamicObject data = getModel().getDataEntity();
            String msg = ResManager.loadKDString("单据编号无法解析，可以点击大文本查看错误详情信息。",
                    "BAL-E-0007", "bos-biz-balance");
            // The error values are written directly on the data entity rather than through the
            // model's setValue.
            data.set("repairno", msg);
            data.set("repairno_tag", BalLogUtil.parseMsg(e, 1600));
        }
    }

    private void loadBillNos() {
        DynamicObject data = getModel().getDataEntity();
        String idStr = data.getString("repairrecord_tag");
        if (StringUtils.isBlank(idStr)) {
            // A blank id list clears the summary and skips the bill-number lookup.
            getModel().setValue("repairrecord", null);
            return;
        }
        getModel().setValue("repairrecord", PageUtil.getPrecis(idStr));
        String billEntity = data.getString("bill.id");
        // Without a bill entity, the numbers cannot be looked up, so only the id summary is shown.
        if (StringUtils.isBlank(billEntity)) {
            return;
        }
        initNos(billEntity, idStr);
    }
}
