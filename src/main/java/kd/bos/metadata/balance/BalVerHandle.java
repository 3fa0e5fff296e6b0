/*
 * For each balance named, reads its header fields from bal_balanceinfo and the type of each of its
 * columns from BalanceTB, stores both as one JSON snapshot, and compares them with the snapshot in
 * the newest earlier bal_balance_ver record of that balance. The static diff turns two maps into
 * change rows, and BalanceUpdateRuleWriter also uses it for rule versions. Balances are handled
 * one at a time, so a failure on one does not undo the records already saved for the others.
 */
package kd.bos.metadata.balance;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bal.common.BalLogUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.balance.BizDataType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Writes a bal_balance_ver record per balance after an operation on balance tables: the definition
 * (balinfo_tag) and what changed since the previous record (definfo_tag: base_defs, dim_defs).
 */
public class BalVerHandle {
    /**
     * Used both as the query's field list and as the keys of the base snapshot, so a field added
     * here is read, stored and compared, in this order.
     */
    private static final String BASE_FIELDS = "number,tablename,balancetype,snapshotpolicy,sysstatus,updatepolicy";

    /**
     * Any exception for one balance is logged with the balance and the operation, and the loop
     * goes on, so nothing reaches the caller.
     */
    public void trySaveBalVer4Op(String opKey, List<String> balNames) {
        for (String balName : balNames) {
            try {
                saveBalVer(opKey, balName);
            } catch (Exception e) {
                BalLogUtil.error("BalVerHandle.trySaveBalVer4Op error, bal = " + balName + ", op = " + opKey, e);
            }
        }
    }

    private void saveBalVer(String opKey, String balName) {
        QFilter fs = new QFilter("number", "=", balName);
        DynamicObject info = QueryServiceHelper.queryOne("bal_balanceinfo", BASE_FIELDS, fs.toArray());
        Map<String, Object> base = new LinkedHashMap<>();
        for (String field : BASE_FIELDS.split(",")) {
            base.put(field, info.getString(field));
        }
        Map<String, Object> dims = new LinkedHashMap<>();
        BalanceTB bal = BalanceTB.getBalanceTB(balName);
        // Types are visited in declaration order and put overwrites, so a column returned for two
        // types is stored with the later one.
        for (BizDataType type : BizDataType.values()) {
            for (String col : bal.getColsByDataType(type)) {
                dims.put(col, type.getNumber());
            }
        }
        JSONObject balInfo = new JSONObject();
        balInfo.put("base", base);
        balInfo.put("cols", dims);

        // Ordering by id descending with a limit of 1 takes the record with the highest id as the
        // previous version.
        DynamicObjectCollection olds = QueryServiceHelper.query("bal_balance_ver", "balinfo_tag",
            new QFilter("bal", "=", balName).toArray(), "id desc", 1);
        // Without a previous record, both diffs compare with an empty map and with risk false, so
        // every field becomes a row with old_val null and def_risk false.
        JSONObject old = olds.isEmpty() ? null : JSON.parseObject(olds.get(0).getString("balinfo_tag"));
        JSONObject defs = new JSONObject();
        defs.put("base_defs", diff(base, old == null ? new LinkedHashMap<>() : old.getJSONObject("base"), old != null));
        defs.put("dim_defs", diff(dims, old == null ? new LinkedHashMap<>() : old.getJSONObject("cols"), old != null));

        DynamicObject ver = BusinessDataServiceHelper.newDynamicObject("bal_balance_ver");
        ver.set("bal", balName);
        ver.set("op", opKey);
        ver.set("balinfo_tag", balInfo.toJSONString());
        ver.set("definfo_tag", defs.toJSONString());
        ver.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {ver});
    }

    /**
     * Rows {def_item, new_val, old_val, def_risk} for the keys whose values differ; a change of an
     * existing definition is a risk, a first definition is not.
     */
    static JSONArray diff(Map<String, Object> vals, Map<String, Object> oldVals, boolean risk) {
        // Keys of the new map come first, then keys found only in the old one; a key missing on
        // one side reads as null there. Example: new {a=DIM, b=OCC} and old {a=DIM, c=AUX} give
        // rows b (OCC, null) and c (null, AUX).
        Set<String> keys = new LinkedHashSet<>(vals.keySet());
        keys.addAll(oldVals.keySet());
        JSONArray rows = new JSONArray();
        for (String key : keys) {
            Object val = vals.get(key);
            Object oldVal = oldVals.get(key);
            if (!Objects.equals(val, oldVal)) {
                // An ordered JSONObject keeps the four fields in insertion order in the stored
                // JSON.
                JSONObject row = new JSONObject(true);
                row.put("def_item", key);
                row.put("new_val", val);
                row.put("old_val", oldVal);
                row.put("def_risk", risk);
                rows.add(row);
            }
        }
        return rows;
    }
}
