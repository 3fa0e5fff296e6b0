/*
 * Before binding a rule version record, shows short previews of "ruleinfo_tag" and "definfo_tag".
 * It also expands the JSON differences in "definfo_tag" into rows of the "defentry" entry. The
 * base_defs and filter_defs groups get a description from the matching field on the
 * "bal_balanceupdateruleedit" entity, and some of their coded values are turned into localized
 * text. The colmap_defs and logic_defs groups get one fixed localized description per group. Rows
 * are first collected in a JSONArray, then copied field by field into new entry rows. Any failure
 * is logged and shown as a tip notification.
 */
package kd.bos.bal.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.bal.common.BalLogUtil;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class BalRuleVerEdit extends AbstractBillPlugIn {
    /**
     * Loaded lazily on the first getDesc4BaseDef call and reused for the rest of this plugin
     * instance.
     */
    private MainEntityType rulePage;

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel model = getModel();
        DynamicObject data = model.getDataEntity();
        model.setValue("ruleinfo", PageUtil.getPrecis(data.getString("ruleinfo_tag"), 10));
        model.setValue("definfo", PageUtil.getPrecis(data.getString("definfo_tag"), 10));
        buildDefEntry();
        model.setDataChanged(false);
    }

    private void buildDefEntry() {
        try {
            String jsonMsg = getModel().getDataEntity().getString("definfo_tag");
            DynamicObjectCollection entry = getModel().getDataEntity(true).getDynamicObjectCollection("defentry");
            // Clearing first keeps repeated binds from piling up duplicate rows.
            entry.clear();
            if (StringUtils.isNotBlank(jsonMsg)) {
                JSONObject detail = JSON.parseObject(jsonMsg);
                JSONArray rows = new JSONArray(10);
                // The order of these calls sets the row order: base, filter, column map, then
                // logic groups.
                buildBaseDefRow(rows, detail, "base_defs", this::getDesc4BaseDef);
                buildBaseDefRow(rows, detail, "filter_defs", this::getDesc4BaseDef);
                buildEntryDefRow(rows, detail, "colmap_defs",
                        () -> ResManager.loadKDString("余额表字段标识", "BAL-E-0047", "bos-biz-balance"));
                buildEntryDefRow(rows, detail, "logic_defs",
                        () -> ResManager.loadKDString("逻辑字段标识", "BAL-E-0065", "bos-biz-balance"));
                for (int i = 0; i < rows.size(); i++) {
                    buildRow(entry.addNew(), rows.getJSONObject(i));
                }
            }

        } catch (Exception e) {
            // Entry rows are added only in the final loop, after the entry was cleared. So a
            // failure while parsing or building the JSON rows leaves "defentry" empty.
            BalLogUtil.error("buildDefEntry error : ", e);
            String msg = ResManager.loadKDString("差异信息解析失败，可在monitor中查看详情。", "BAL-E-0048", "bos-biz-balance");
            this.getView().showTipNotification(msg);
        }
    }


    private void buildEntryDefRow(JSONArray rows, JSONObject detail, String group, Supplier<String> func) {
        JSONArray entryDefs = detail.getJSONArray(group);
        // A group that is missing or empty adds no rows, and its description supplier is never
        // called.
        if (entryDefs == null || entryDefs.isEmpty()) {
            return;
        }
        // The supplier runs once per group, and every row in the group shares its text.
        String desc = func.get();
        for (int i = 0; i < entryDefs.size(); i++) {
            JSONObject row = entryDefs.getJSONObject(i);
            // buildCommonInfo runs before "def_desc" is set, so the "def_detail" snapshot holds
            // only the row's original JSON fields.
            buildCommonInfo(row, group);
            row.put("def_desc", desc);
            rows.add(row);
        }
    }

    private void buildBaseDefRow(JSONArray rows, JSONObject detail, String group, Function<String, String> func) {
        JSONArray baseDefs = detail.getJSONArray(group);
        if (baseDefs == null || baseDefs.isEmpty()) {
            return;
        }
        for (int i = 0; i < baseDefs.size(); i++) {
            JSONObject row = baseDefs.getJSONObject(i);
            buildCommonInfo(row, group);
            // An item with no matching property gets an empty description.
            row.put("def_desc", func.apply(row.getString("def_item")));
            // Value translation happens after buildCommonInfo, so "def_detail" keeps the raw codes
            // while the visible values show text.
            parseValDesc4BaseDef(row);
            rows.add(row);
        }
    }

    private void parseValDesc4BaseDef(JSONObject row) {
        String item = row.getString("def_item");
        // A row without "def_item" gives null here, and switching on null throws. That exception
        // is caught in buildDefEntry and reported as the parse-failure notification.
        switch (item) {
            case "periodqtytype":
                parseValDesc(row, this::getPeriodQtyType);
                break;
            case "updatetype":
                parseValDesc(row, this::getUpdateType);
                break;
            case "readabletype":
                parseValDesc(row, this::getReadableType);
                break;
            default:
                break;
        }

    }

    private void parseValDesc(JSONObject row, Function<String, String> func) {
        // For example, a "periodqtytype" row with new_val "2" and old_val "1" gets the BAL-E-0056
        // and BAL-E-0055 texts. An unknown code such as "4" is returned unchanged.
        row.put("new_val", func.apply(row.getString("new_val")));
        row.put("old_val", func.apply(row.getString("old_val")));

    }

    private String getReadableType(String val) {
        if ("1".equals(val)) {
            return ResManager.loadKDString("内存标记", "BAL-E-0051", "bos-biz-balance");
        } else if ("2".equals(val)) {
            return ResManager.loadKDString("数据标记", "BAL-E-0052", "bos-biz-balance");
        } else {
            return val;
        }
    }

    private String getUpdateType(String val) {
        if ("0".equals(val)) {
            return ResManager.loadKDString("增加", "BAL-E-0053", "bos-biz-balance");
        } else if ("1".equals(val)) {
            return ResManager.loadKDString("减少", "BAL-E-0054", "bos-biz-balance");
        } else {
            return val;
        }

    }

    private String getPeriodQtyType(String val) {
        if ("1".equals(val)) {
            return ResManager.loadKDString("更新期初", "BAL-E-0055", "bos-biz-balance");
        } else if ("2".equals(val)) {
            return ResManager.loadKDString("更新收入", "BAL-E-0056", "bos-biz-balance");
        } else if ("3".equals(val)) {
            return ResManager.loadKDString("更新发出", "BAL-E-0057", "bos-biz-balance");
        } else {
            return val;
        }
    }


    private void buildCommonInfo(JSONObject row, String group) {
        // The row is serialized before "def_group" is added, so the detail excludes the fields
        // this plugin adds.
        String detailInfo = row.toJSONString();
        row.put("def_group", group);
        row.put("def_detail", detailInfo);
    }

    private String getDesc4BaseDef(String item) {
        if (this.rulePage == null) {
            this.rulePage = MetadataServiceHelper.getDataEntityType("bal_balanceupdateruleedit");
        }
        IDataEntityProperty prop = this.rulePage.findProperty(item);
        if (prop != null) {
            return prop.getDisplayName().getLocaleValue();
        } else {
            return "";
        }
    }

    private void buildRow(DynamicObject row, JSONObject val) {
        row.set("def_group", val.getString("def_group"));
        row.set("def_item", val.getString("def_item"));
        row.set("def_desc", val.getString("def_desc"));
        // getBooleanValue gives false when "def_risk" is missing.
        row.set("def_risk", val.getBooleanValue("def_risk"));
        row.set("def_detail", val.getString("def_detail"));
        row.set("new_val", val.getString("new_val"));
        row.set("old_val", val.getString("old_val"));
    }


}
