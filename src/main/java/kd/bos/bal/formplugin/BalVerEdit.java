/*
 * Renders a balance version record's change details for reading. Before binding, the summary
 * fields get the first 10 characters of their tag fields. The definfo_tag JSON is expanded into
 * "defentry" rows, base_defs first and then dim_defs. Base rows take their labels from the
 * bal_balanceinfo metadata and have coded values replaced by localized words. Dimension rows take
 * their labels from the balance's own entity type and their values from BizDataType names. Any
 * failure during the build is logged and shown as a tip, leaving whatever rows were added before
 * it.
 */
package kd.bos.bal.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.function.Function;

import kd.bos.bal.common.BalLogUtil;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class BalVerEdit extends AbstractBillPlugIn {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		IDataModel model = this.getModel();
		DynamicObject data = model.getDataEntity();
		model.setValue("balinfo", PageUtil.getPrecis(data.getString("balinfo_tag"), 10));
		model.setValue("definfo", PageUtil.getPrecis(data.getString("definfo_tag"), 10));
		this.buildDefEntry();
		// The values set above are derived, so the form is reset to unchanged to avoid a save
		// prompt.
		model.setDataChanged(false);
	}

	@SuppressWarnings("unchecked")
	private void buildDefEntry() {

		try {
			String jsonMsg = this.getModel().getDataEntity().getString("definfo_tag");
			DynamicObjectCollection entry = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("defentry");
			// The entry is cleared first so repeated binding does not duplicate rows.
			entry.clear();
			if (StringUtils.isNotBlank(jsonMsg)) {
				JSONObject detail = JSON.parseObject(jsonMsg);
				// 将基础和差异合并到一起展现
				JSONArray rows = new JSONArray(10);
				buildBaseDefRow(rows, detail);
				buildDimDefRow(rows, detail);
				for (int i = 0; i < rows.size(); i++) {
					buildRow(entry.addNew(), rows.getJSONObject(i));
				}
			}

		} catch (Exception e) {
			BalLogUtil.error("buildDefEntry error : ", e);
			String msg = ResManager.loadKDString("差异信息解析失败，可在monitor中查看详情。", "BAL-E-0048",
					"bos-biz-balance");
			this.getView().showTipNotification(msg);
		}

	}

	private void buildDimDefRow(JSONArray rows, JSONObject detail) {
		JSONArray dimDefs = detail.getJSONArray("dim_defs");
		if (dimDefs == null || dimDefs.isEmpty()) {
			return;
		}

		// A null type here is tolerated: getDescDef then falls back to the raw item key.
		MainEntityType balType = this.getBalMetaType();
		for (int i = 0; i < dimDefs.size(); i++) {
			JSONObject row = dimDefs.getJSONObject(i);
			// def_detail snapshots the row JSON before def_desc is added and values are
			// translated, so it keeps the original values.
			buildCommonInfo(row, "dim_defs");
			row.put("def_desc", getDescDef(balType, row.getString("def_item")));

			parseValDesc4DimDef(row);

			rows.add(row);
		}

	}

	private void parseValDesc4DimDef(JSONObject row) {

		row.put("new_val", getColType(row.getString("new_val")));
		row.put("old_val", getColType(row.getString("old_val")));

	}

	private String getColType(String val) {
		// Values that are not a known BizDataType code are shown unchanged.
		BizDataType type = BizDataType.getType(val);
		return type == null ? val : type.getName();
	}

	private MainEntityType getBalMetaType() {
		String balName = null;
		try {
			// The balance's id value is used directly as the entity name for the metadata lookup.
			balName = this.getModel().getDataEntity().getString("bal.id");
			return MetadataServiceHelper.getDataEntityType(balName);
		} catch (Exception e) {
			BalLogUtil.error("getBalMetaType error , balName = " + balName, e);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private void buildBaseDefRow(JSONArray rows, JSONObject detail) {
		JSONArray baseDefs = detail.getJSONArray("base_defs");
		if (baseDefs == null || baseDefs.isEmpty()) {
			return;
		}

		MainEntityType balPage = MetadataServiceHelper.getDataEntityType("bal_balanceinfo");
		for (int i = 0; i < baseDefs.size(); i++) {
			JSONObject row = baseDefs.getJSONObject(i);
			buildCommonInfo(row, "base_defs");
			row.put("def_desc", getDescDef(balPage, row.getString("def_item")));

			parseValDesc4BaseDef(row);

			rows.add(row);
		}

	}

	private void parseValDesc4BaseDef(JSONObject row) {
		String item = row.getString("def_item");
		// A row without def_item makes this switch throw; buildDefEntry catches it and shows the
		// tip.
		switch (item) {
		case "balancetype":
			parseValDesc(row, this::getBalType);
			break;
		case "snapshotpolicy":
			parseValDesc(row, this::getSnapshotPolicy);
			break;
		case "sysstatus":
			parseValDesc(row, this::getSysStatus);
			break;
		case "updatepolicy":
			parseValDesc(row, this::getUpdatePolicy);
			break;
		default:
			break;
		}

	}

	/**
	 * Both new_val and old_val are overwritten in place with the mapped text.
	 */
	private void parseValDesc(JSONObject row, Function<String, String> func) {
		row.put("new_val", func.apply(row.getString("new_val")));
		row.put("old_val", func.apply(row.getString("old_val")));
	}

	/**
	 * Codes A, B and C map to localized labels; any other value, including null, passes through
	 * unchanged.
	 */
	private String getUpdatePolicy(String val) {
		if ("A".equals(val)) {
			return ResManager.loadKDString("同步", "BAL-E-0019", "bos-biz-balance");

		} else if ("B".equals(val)) {
			return ResManager.loadKDString("部分异步", "BAL-E-0020", "bos-biz-balance");
		} else if ("C".equals(val)) {
			return ResManager.loadKDString("完全异步", "BAL-E-0021", "bos-biz-balance");
		} else {
			return val;
		}

	}

	private String getSysStatus(String val) {
		if ("0".equals(val)) {
			return ResManager.loadKDString("正常", "BAL-E-0049", "bos-biz-balance");
		} else if ("1".equals(val)) {
			return ResManager.loadKDString("禁用", "BAL-E-0050", "bos-biz-balance");
		} else {
			return val;
		}

	}

	private String getSnapshotPolicy(String val) {
		if ("A".equals(val)) {
			return ResManager.loadKDString("保留历史", "BAL-E-0016", "bos-biz-balance");
		} else if ("B".equals(val)) {
			return ResManager.loadKDString("只留最新", "BAL-E-0017", "bos-biz-balance");
		} else {
			return val;
		}

	}

	private String getBalType(String val) {
		if ("realtime".equals(val)) {
			return ResManager.loadKDString("即时余额", "BAL-E-0025", "bos-biz-balance");
		} else if ("period".equals(val)) {
			return ResManager.loadKDString("期间余额", "BAL-E-0026", "bos-biz-balance");
		} else {
			return val;
		}
	}

	/**
	 * The group marks which JSON array the row came from: "base_defs" or "dim_defs".
	 */
	private void buildCommonInfo(JSONObject row, String group) {
		String detailInfo = row.toJSONString();
		row.put("def_group", group);
		row.put("def_detail", detailInfo);
	}

	/**
	 * Falls back to the item key when the type is null or has no such property.
	 */
	private String getDescDef(MainEntityType type, String item) {
		if (type != null) {
			IDataEntityProperty prop = type.findProperty(item);
			if (prop != null) {
				return prop.getDisplayName().getLocaleValue();
			}
		}
		return item;
	}

	private void buildRow(DynamicObject row, JSONObject val) {
		row.set("def_group", val.getString("def_group"));
		row.set("def_item", val.getString("def_item"));
		row.set("def_desc", val.getString("def_desc"));
		// getBooleanValue yields false when def_risk is missing.
		row.set("def_risk", val.getBooleanValue("def_risk"));
		row.set("def_detail", val.getString("def_detail"));
		row.set("new_val", val.getString("new_val"));
		row.set("old_val", val.getString("old_val"));
	}
}
