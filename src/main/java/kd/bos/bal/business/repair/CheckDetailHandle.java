/*
 * Compares each balance entry's values from before a change with its values after it, and builds a
 * JSON list describing the differences for the affected bills. checkDetail reads a combined data
 * set in which the old values sit in columns renamed by toOldSpCol. It sorts each row into one of
 * these cases: only new, only old, or a difference in dimension key, period or quantity.
 * Collection stops once the bill and entry limits are reached. Dimension differences are then
 * looked up in the balance table so that only the changed key columns are listed, and the result
 * is sorted by bill id and then entry id.
 */
package kd.bos.bal.business.repair;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.business.core.BalInnerUtil;
import kd.bos.bal.business.core.Key;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.entity.balance.BizDataType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 校验明细处理
 */
class CheckDetailHandle {
    /**
     * Codes written to the deftype property of each detail entry, one for each kind of difference.
     */
    static final String DEF_TYPE_ONLY_NEW = "1"; // 只修改后有数据
    static final String DEF_TYPE_ONLY_OLD = "2"; // 只修改前有数据
    static final String DEF_TYPE_PERIOD = "3"; // 期间存在差异
    static final String DEF_TYPE_DIM = "4"; // 维度字段存在差异
    static final String DEF_TYPE_QTY = "5"; // 数量字段存在差异

	private final UpdateRule rule;
	private final BalanceTB bal;
	// 受影响的单据
	private final Set<Object> billIds;
	// 控制采集的单据数量
	private int billCountMax = 100;
	// 控制每个单据反馈的明细数量
	private int entryCountMax = 20;
	// 控制每行单据反馈的字段数量
	private int colCountMax = 10;
	// 记录每个单据需要反馈的明细数量
	private final Map<Long, AtomicInteger> limitCount = new HashMap<>();
	/**
	 * Filled on first use by getBalQtyCols and reused for every later row.
	 */
	private Set<String> balQtyCol;    // 余额表指标列
	
	/**
	 * 
	 * @param rule 触发这个校验的规则
	 * @param billIds 影响的所有单据
	 */
	CheckDetailHandle(UpdateRule rule, Set<Object> billIds) {
		this.rule = rule;
		this.bal = rule.getBalanceTB();
		this.billIds = billIds;
	}

	/**
	 * 检查明细 结果已排序
	 * @return
	 */
	List<JSONObject> checkDetail() {
		List<JSONObject> detail = new ArrayList<>();
        // 检查可能存在的差异数据
		try (DataSet data = BalInnerUtil.getData4Check(this.rule, this.billIds, true)) {
	        for (Row row : data) {
	        	checkAndCollect(row, detail);
	        }
		}
		// 对于 DEF_TYPE_DIM 仅保留变化的字段
		parseKeycolDef(detail);
        // Sorts by bill id, then by entry id, returning only the sign of the long difference.
        detail.sort((r1, r2) -> {
        	long b = r1.getLong("billid") - r2.getLong("billid");
        	if (b == 0) {
        		b = r1.getLong("entryid") - r2.getLong("entryid");
        	}
        	return b == 0 ? 0 : (b > 0 ? 1: -1);
        });
        return detail;
	}

	/**
	 * Gathers all dimension differences first, so the old keys are looked up in one query rather
	 * than one query per entry.
	 */
	private void parseKeycolDef(List<JSONObject> detail) {
		List<JSONObject> dimDefs = new ArrayList<>(100);
		for (JSONObject entry : detail) {
			if(DEF_TYPE_DIM.equals(entry.getString("deftype"))) {
				dimDefs.add(entry);
			}
		}
		if (!dimDefs.isEmpty()) {
			List<String> oldKeycol = dimDefs.stream().map(e -> {
				return e.getString("oldkeycol");
			}).collect(Collectors.toList());
			// 查找旧值
			Map<String, Map<String, Object>> keyMap = checkBalKeyCol(oldKeycol);
			for (JSONObject entry : dimDefs) {
				addDimDefs(entry, keyMap.get(entry.getString("oldkeycol")));
			}
		}
	}

	/**
	 * 只保留变化的维度信息
	 * @param entry
	 */
	@SuppressWarnings("unchecked")
	private void addDimDefs(JSONObject entry, Map<String, Object> oldKeycol) {
		// Removes the raw key values from the entry and replaces them with defmsg. defmsg holds
		// only the changed key columns as [new, old], in key-column order and capped at
		// colCountMax; a column that changed from A to B gives [B, A].
		Map<String, Object> newKeycol = (Map<String, Object>) entry.remove("values");
		JSONObject detail = new JSONObject();
		if (oldKeycol != null) {
			List<String> keyCols = this.bal.getKeyCols();
			int count = 0;
			for (String key : keyCols) {
				Object oldValue = oldKeycol.get(key);
				Object newValue = newKeycol.get(key);
				if (count < this.colCountMax && !Objects.equals(oldValue, newValue)) {
					detail.put(key, new Object[]{newValue, oldValue});
					count++;
				}
			}
		} else {
			// 未查到修改前的余额数据
			detail.put("msg", "oldkeycol not find");
		}
		entry.put("defmsg", detail);
	}
	
	/**
	 * 查找修改前维度的值
	 * @param oldKeycol
	 * @return
	 */
	private Map<String, Map<String, Object>> checkBalKeyCol(List<String> oldKeycol) {
		Map<String, Map<String, Object>> result = new HashMap<>();
		List<String> keyCols = this.bal.getKeyCols();
		String cols = "id,keycol," + StringUtils.join(keyCols, ",");
		QFilter fs = new QFilter("keycol", "in", oldKeycol);
		// For per-period balances, only rows with end period 999999 are read, which is the value
		// CalPerDataFunc gives each group's last row.
		if (this.bal.isPerBal()) {
			fs.and(this.bal.getEndPeriodCol(), "=", 999999);
		}
		// The row limit equals the number of keys requested. Results are keyed by each row's
		// computed key string, so they can be matched against oldkeycol.
		try (DataSet balData = QueryServiceHelper.queryDataSet("checkBalKeyCol", this.bal.getName(), cols, fs.toArray(), null, oldKeycol.size())) {
			Key key;
			for (Row row : balData) {
				key = BalInnerUtil.calKey(row, keyCols);
				result.put(key.getkeyStr(), new HashMap<>(key.getColValues()));
			}
		}
		return result;
	}
	
	private void checkAndCollect(Row row, List<JSONObject> detail) {
		// Whether entryid is present on each side decides the case: only old, only new, or
		// otherwise a field-by-field comparison. A bill counts toward the limits only once a
		// difference has been recorded for it.
		Long billId = getBillId(row);
		if (!canCollect(billId)) {
			return;
		}
		boolean hasNew = row.getLong("entryid") != null;
		boolean hasOld = row.getLong(this.bal.toOldSpCol("entryid")) != null;
		JSONObject result;
		if (!hasNew && hasOld) {
			// 当前没有
			result = addOnlyOldData(row);
		} else if(hasNew && !hasOld) {
			// 有新分录，没有旧分录
			result = addOnlyNewData(row);
		} else {
			// 则校验是否 维度字段 期间 数量字段有变化
			result = checkOtherInfo(row);
		}
		if (result != null) {
			detail.add(result);
			this.limitCount.computeIfAbsent(billId, k -> new AtomicInteger(0)).incrementAndGet();
		}
	}
	
	private boolean canCollect(Long billId) {
		AtomicInteger count = this.limitCount.get(billId);
		// A new bill is allowed while fewer than billCountMax bills have recorded differences, and
		// a seen bill while it has fewer than entryCountMax entries. With the defaults, this caps
		// the report at 100 bills with 20 entries each.
		return count == null ? this.limitCount.size() < this.billCountMax : count.get() < this.entryCountMax;
	}
	
	/**
	 * The checks run in a fixed order (key, then period for per-period balances, then quantities)
	 * and stop at the first difference, so each entry reports a single deftype.
	 */
	private JSONObject checkOtherInfo(Row row) {
		JSONObject result = checkKeycol(row);
		if (result != null) {
			return result;
		}
		if (this.bal.isPerBal()) {
			result = checkPeriod(row);
			if (result != null) {
				return result;
			}
		}
		return checkQty(row);
	}
	
	private JSONObject checkQty(Row row) {
		JSONObject detail = new JSONObject();
		Set<String> cols = getBalQtyCols();
		BigDecimal newQty;
		BigDecimal oldQty;
		for (String qtyCol : cols) {
			newQty = row.getBigDecimal(qtyCol);
			// The old value is negated before comparing, so new 5 against old -5 counts as equal;
			// the detail stores [new, negated old].
			oldQty = row.getBigDecimal(this.bal.toOldSpCol(qtyCol)).negate();
			if (newQty.compareTo(oldQty) != 0) {
				detail.put(qtyCol, new BigDecimal[]{newQty, oldQty});
			}
		}
		if (detail.isEmpty()) {
			return null;
		}
		JSONObject entryMsg = getDefaultMsg(row);
		entryMsg.put("deftype", DEF_TYPE_QTY);
		String oldKey = row.getString(this.bal.toOldSpCol("keycol"));
		// Both key fields hold the old key, since checkKeycol has already found the two keys
		// equal.
		entryMsg.put("newkeycol", oldKey);
		entryMsg.put("oldkeycol", oldKey);
		entryMsg.put("defmsg", detail);
		return entryMsg;
	}

	private JSONObject checkPeriod(Row row) {
		String periodCol = this.bal.getPeriodCol();
		int newPeriod = row.getInteger(periodCol);
		int oldPeriod = row.getInteger(this.bal.toOldSpCol(periodCol));
		if (newPeriod == oldPeriod) {
			return null;
		}
		JSONObject entryMsg = getDefaultMsg(row);
		entryMsg.put("deftype", DEF_TYPE_PERIOD);
		String oldKey = row.getString(this.bal.toOldSpCol("keycol"));
		entryMsg.put("newkeycol", oldKey);
		entryMsg.put("oldkeycol", oldKey);
		JSONObject detail = new JSONObject();
		detail.put("period", new int[]{newPeriod, oldPeriod});
		entryMsg.put("defmsg", detail);
		return entryMsg;
	}

	private JSONObject checkKeycol(Row row) {
		// The current key is computed from the rule's update key columns and compared as a string
		// with the stored old key.
		Key key = BalInnerUtil.calKey(row, this.rule.getUpdateKeyCol());
		String oldKey = row.getString(this.bal.toOldSpCol("keycol"));
		if (key.getkeyStr().equals(oldKey)) {
			return null;
		}
		JSONObject entryMsg = getDefaultMsg(row);
		entryMsg.put("deftype", DEF_TYPE_DIM);
		entryMsg.put("newkeycol", key.getkeyStr());
		entryMsg.put("oldkeycol", oldKey);
		// These raw key values are kept only until parseKeycolDef replaces them with the changed
		// columns.
		entryMsg.put("values", key.getColValues());
		return entryMsg;
	}
	
	private JSONObject getDefaultMsg(Row row) {
		JSONObject entryMsg = new JSONObject();
		entryMsg.put("billid", row.getLong("billid"));
		entryMsg.put("billno", row.getString("billno"));
		entryMsg.put("entryid", row.getLong("entryid"));
		entryMsg.put("entryseq", row.getInteger("entryseq"));
		return entryMsg;
	}

	private Set<String> getBalQtyCols() {
		if (this.balQtyCol == null) {
			this.balQtyCol = this.bal.getColsByDataType(BizDataType.OCC, BizDataType.IN, BizDataType.INIT, BizDataType.OUT);
		}
		return this.balQtyCol;
	}

	private JSONObject addOnlyNewData(Row row) {
		JSONObject entryMsg = getDefaultMsg(row);
		entryMsg.put("deftype", DEF_TYPE_ONLY_NEW);
		entryMsg.put("newkeycol", BalInnerUtil.calKeyStr(row, this.rule.getUpdateKeyCol()));
		return entryMsg;
	}

	private JSONObject addOnlyOldData(Row row) {
		JSONObject entryMsg = new JSONObject();
		// With no new entry, every identifying field comes from the old-side columns.
		entryMsg.put("billid", row.getLong(this.bal.toOldSpCol("billid")));
		entryMsg.put("billno", row.getString(this.bal.toOldSpCol("billno")));
		entryMsg.put("entryid", row.getLong(this.bal.toOldSpCol("entryid")));
		entryMsg.put("entryseq", row.getInteger(this.bal.toOldSpCol("entryseq")));
		entryMsg.put("deftype", DEF_TYPE_ONLY_OLD);
		entryMsg.put("oldkeycol", row.getString(this.bal.toOldSpCol("keycol")));
		return entryMsg;
	}
	
	private Long getBillId(Row row) {
		// Falls back to the old-side bill id for rows that exist only before the change.
		Long billId = row.getLong("billid");
		if (billId == null) {
			billId = row.getLong(this.bal.toOldSpCol("billid"));
		}
		return billId;
	}
}
