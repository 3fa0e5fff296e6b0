package kd.bos.biz.balance.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.IBalance;
import kd.bos.biz.balance.model.IRuleFilter;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.db.DB;
import kd.bos.metadata.balance.BalanceRuleCacheUtils;
import kd.bos.metadata.balance.BalanceUpdateRuleElement;
import kd.bos.metadata.balance.BalanceUpdateRuleReader;

/**
 * All update rules, read from t_bal_updateruledesign again whenever
 * BalanceRuleCacheUtils.getVersion() changes. Every list is new and mutable. The methods with a
 * filter return enabled rules only; the others include disabled ones for the check tasks.
 */
public class UpdateRuleCache {
    private static Map<String, UpdateRule> rules = Collections.emptyMap();
    private static long version = -1;

    private static synchronized Map<String, UpdateRule> getRules() {
        long ver = BalanceRuleCacheUtils.getVersion();
        if (ver != version) {
            Map<String, UpdateRule> map = new LinkedHashMap<>();
            try (DataSet ds = DB.queryDataSet("UpdateRuleCache.load", IBalance.BAL_DB,
                    BalanceUpdateRuleReader.SELECT + " ORDER BY fnumber,fid", new Object[0])) {
                for (Row row : ds) {
                    BalanceUpdateRuleElement rule = BalanceUpdateRuleReader.parse(row).getRuleElement();
                    map.put(rule.getId(), new UpdateRule(rule.getId(), Boolean.TRUE.equals(row.get("fenable")), rule));
                }
            }
            rules = map;
            version = ver;
        }
        return rules;
    }

    /** null for an unknown id */
    public static UpdateRule getUpdateRuleFromCache(String ruleId) {
        return getRules().get(ruleId);
    }

    public static List<UpdateRule> getUpdateRule(String balName, String billName) {
        return find(rule -> rule.getBalanceNo().equals(balName) && rule.getEntityNumber().equals(billName));
    }

    public static List<UpdateRule> getUpdateRuleByBal(String balName) {
        return find(rule -> rule.getBalanceNo().equals(balName));
    }

    /** enabled rules of the balance accepted by the filter (null accepts all) */
    public static List<UpdateRule> getUpdateRuleByBal(String balName, IRuleFilter filter) {
        return find(rule -> rule.getBalanceNo().equals(balName) && accepts(rule, filter));
    }

    /** enabled rules of the bill accepted by the filter (null accepts all) */
    public static List<UpdateRule> getUpdateRuleByBill(String billNumber, IRuleFilter filter) {
        return find(rule -> rule.getEntityNumber().equals(billNumber) && accepts(rule, filter));
    }

    private static boolean accepts(UpdateRule rule, IRuleFilter filter) {
        return rule.isEnable() && (filter == null || filter.filter(rule));
    }

    private static List<UpdateRule> find(Predicate<UpdateRule> test) {
        List<UpdateRule> result = new ArrayList<>();
        for (UpdateRule rule : getRules().values()) {
            if (test.test(rule)) {
                result.add(rule);
            }
        }
        return result;
    }
}
