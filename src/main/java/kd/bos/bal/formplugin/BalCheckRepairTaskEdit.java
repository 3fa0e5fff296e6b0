package kd.bos.bal.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;

import kd.bos.bal.common.BalLogUtil;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

/**
 * Subtask form: it shows stored result ids, the matching bill numbers and check-detail rows.
 */
public class BalCheckRepairTaskEdit extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        switch (key) {
        case "showrepair":
            showRepair();
            break;
        }
    }

    /**
     * An unsaved record, with a null or 0L key, opens nothing. Here repair records are matched by
     * subtaskid, not by task.
     */
    private void showRepair() {
        Object pk = this.getModel().getDataEntity().getPkValue();
        if (pk == null || pk.equals(0L)) {
            return;
        }
        PageUtil.showRepairList(this.getView(), new QFilter("subtaskid", "=", pk));
    }

    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);

        // Bill numbers come first, then the detail rows. The form is marked unchanged last so
        // these display-only values do not make it dirty.
        this.loadBillNos();
        this.buildDefEntry();
        // 设置为未改变。
        this.getModel().setDataChanged(false);
    }

    /**
     * idStr must be a JSON object whose "ids" array holds longs. Any failure, whether bad JSON, a
     * missing array or a failed lookup, is caught, and the parsed error text is written to
     * resultno_tag instead.
     */
    private void initNos(String billEntity, String idStr) {
        try {
            JSONObject returnData = JSON.parseObject(idStr);
            List<Long> ids = returnData.getJSONArray("ids").toJavaList(Long.class);
            String nos = PageUtil.loadBillNoById(billEntity, ids);
            this.getModel().setValue("resultno", PageUtil.getPrecis(nos));
            this.getModel().setValue("resultno_tag", nos);
        } catch (Exception e) {
            final DynamicObject data = this.getModel().getDataEntity();
            String msg = ResManager.loadKDString("单据编号无法解析，可以点击大文本查看错误详情信息。",
                    "BAL-E-0007", "bos-biz-balance");
            data.set("resultno", msg);
            data.set("resultno_tag", BalLogUtil.parseMsg(e, 1600));
        }

    }

    private void loadBillNos() {
        final DynamicObject data = this.getModel().getDataEntity();
        final String idStr = data.getString("resultdata_tag");
        // Blank result data clears the summary. Without a bill entity only the id summary is
        // shown.
        if (StringUtils.isBlank(idStr)) {
            this.getModel().setValue("resultdata", null);
            return;
        }
        this.getModel().setValue("resultdata", PageUtil.getPrecis(idStr));
        String billEntity = data.getString("bill.id");
        if (StringUtils.isBlank(billEntity)) {
            return;
        }
        this.initNos(billEntity, idStr);
    }

    private void buildDefEntry() {
        final String jsonMsg = this.getModel().getDataEntity().getString("checdetail_tag");
        DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection("defentry");
        // 先清空。
        entry.clear();
        JSONArray detail;
        if (StringUtils.isNotBlank(jsonMsg)) {
            this.getModel().setValue("checdetail", PageUtil.getPrecis(jsonMsg));
            detail = JSON.parseArray(jsonMsg);
            for (int i = 0; i < detail.size(); i++) {
                // 构造一行。
                this.buildRow(entry.addNew(), detail.getJSONObject(i));
            }
        }
    }

    private void buildRow(DynamicObject row, JSONObject val) {
        // Missing numeric keys are read as 0. defmsg is stored as JSON text and stays unset when
        // absent.
        row.set("billid", val.getLongValue("billid"));
        row.set("billno", val.getString("billno"));
        row.set("entryid", val.getLongValue("entryid"));
        row.set("entryseq", val.getIntValue("entryseq"));
        row.set("deftype", val.getString("deftype"));
        row.set("oldkeycol", val.getString("oldkeycol"));
        row.set("newkeycol", val.getString("newkeycol"));
        JSONObject msg = val.getJSONObject("defmsg");
        if (msg != null) {
            row.set("defmsg", msg.toJSONString());
        }
    }

}
