package kd.bos.metadata.balance;

import com.alibaba.fastjson.JSON;

/**
 * JSON form of the rule metadata, as stored in t_bal_updateruledesign.fdata and in the
 * ruleinfo_tag of bal_updaterule_ver. The second argument of each method is not used.
 */
public class BalanceUpdateRuleTemplate {

    public BalanceUpdateRuleMetadata CreateBlankRule() {
        BalanceUpdateRuleMetadata meta = new BalanceUpdateRuleMetadata();
        BalanceUpdateRuleElement rule = meta.getRuleElement();
        rule.setProp("updatetype", "0");
        rule.setProp("periodqtytype", "2");
        rule.setProp("updatepolicy", "0");
        rule.setProp("readabletype", "2");
        return meta;
    }

    public String serializeToJSONString(BalanceUpdateRuleMetadata meta, Object option) {
        return JSON.toJSONString(meta);
    }

    public Object deserializeFromJSONString(String json, Object option) {
        return getMetadata(json, option);
    }

    public BalanceUpdateRuleMetadata getMetadata(String json, Object option) {
        return JSON.parseObject(json, BalanceUpdateRuleMetadata.class);
    }
}
