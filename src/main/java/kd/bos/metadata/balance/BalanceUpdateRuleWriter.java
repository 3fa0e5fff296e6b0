/*
 * Saving a rule first fills a blank id with a new global id and a blank number with that id. It
 * then loads the stored rule before writing, so the rule version can record what this save
 * changes. The design row is inserted or updated with the rule's JSON, and a bal_updaterule_ver
 * record stores the JSON and the change rows for each group. Last, the balance's cached definition
 * is cleared and the shared rule cache version is raised.
 */
package kd.bos.metadata.balance;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.biz.balance.model.IBalance;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.metadata.balance.policy.BalanceFieldMapItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Saves an update rule: its t_bal_updateruledesign row (a new rule is enabled), a
 * bal_updaterule_ver record with what changed, and a new cache version.
 */
public class BalanceUpdateRuleWriter {

    public static void save(BalanceUpdateRuleMetadata meta) {
        BalanceUpdateRuleElement rule = meta.getRuleElement();
        if (StringUtils.isBlank(rule.getId())) {
            rule.setId(String.valueOf(DB.genGlobalLongId()));
        }
        if (StringUtils.isBlank(rule.getNumber())) {
            rule.setNumber(rule.getId());
        }
        // Null when no row has this id: the save then inserts, and every change row is marked
        // without risk.
        BalanceUpdateRuleMetadata old = new BalanceUpdateRuleReader().loadMeta(rule.getId(), false);
        String json = new BalanceUpdateRuleTemplate().serializeToJSONString(meta, null);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        SqlBuilder sql = new SqlBuilder();
        if (old == null) {
            // Only the insert sets fenable; the update leaves it as it was.
            sql.append("INSERT INTO t_bal_updateruledesign (fid,fnumber,fbalancetablenumber,fsourceentitynumber,fenable,fdata,fmodifytime) VALUES (?,?,?,?,?,?,?)",
                rule.getId(), rule.getNumber(), rule.getBalanceTableNumber(), rule.getSourceEntityNumber(), Boolean.TRUE, json, now);
        } else {
            sql.append("UPDATE t_bal_updateruledesign SET fnumber=?,fbalancetablenumber=?,fsourceentitynumber=?,fdata=?,fmodifytime=? WHERE fid=?",
                rule.getNumber(), rule.getBalanceTableNumber(), rule.getSourceEntityNumber(), json, now, rule.getId());
        }
        DB.execute(IBalance.BAL_DB, sql);

        DynamicObject ver = BusinessDataServiceHelper.newDynamicObject("bal_updaterule_ver");
        ver.set("rule", rule.getId());
        ver.set("ruleinfo_tag", json);
        ver.set("definfo_tag", getDefInfo(rule, old == null ? null : old.getRuleElement()).toJSONString());
        ver.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {ver});
        // Runs after both writes, so a reload triggered by the new version sees the saved rule.
        BalanceRuleCacheUtils.updateBalVersion(rule.getBalanceTableNumber());
    }

    /**
     * The groups read by BalRuleVerEdit: header fields (base_defs), the data filter (filter_defs),
     * column map rows (colmap_defs) and logic rows (logic_defs).
     */
    private static JSONObject getDefInfo(BalanceUpdateRuleElement rule, BalanceUpdateRuleElement old) {
        // Copies, so the removals below leave the rule's own props untouched.
        Map<String, Object> base = new LinkedHashMap<>(rule.getProps());
        Map<String, Object> oldBase = old == null ? new LinkedHashMap<>() : new LinkedHashMap<>(old.getProps());
        Map<String, Object> filter = new LinkedHashMap<>();
        Map<String, Object> oldFilter = new LinkedHashMap<>();
        // remove gives null when the key is absent, so both filter maps always hold datafilter;
        // two nulls compare equal and give no row.
        filter.put("datafilter", base.remove("datafilter"));
        oldFilter.put("datafilter", oldBase.remove("datafilter"));
        // The formula tag is dropped on both sides, so it produces no row in any group.
        base.remove("datafilterformula_tag");
        oldBase.remove("datafilterformula_tag");
        JSONObject defs = new JSONObject();
        defs.put("base_defs", BalVerHandle.diff(base, oldBase, old != null));
        defs.put("filter_defs", BalVerHandle.diff(filter, oldFilter, old != null));
        defs.put("colmap_defs", BalVerHandle.diff(toMap(rule.getFieldMapPolicy().getBalanceFieldMapItems()),
            old == null ? new LinkedHashMap<>() : toMap(old.getFieldMapPolicy().getBalanceFieldMapItems()), old != null));
        defs.put("logic_defs", BalVerHandle.diff(toMap(rule.getLogicItems()),
            old == null ? new LinkedHashMap<>() : toMap(old.getLogicItems()), old != null));
        return defs;
    }

    /**
     * One entry per target column, with the whole item as JSON, so a change of source, value type
     * or formula shows as one row holding both JSON texts. Of two items with the same target, the
     * later one is kept.
     */
    private static Map<String, Object> toMap(List<BalanceFieldMapItem> items) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (BalanceFieldMapItem item : items) {
            map.put(item.getTargetField(), JSON.toJSONString(item));
        }
        return map;
    }
}
