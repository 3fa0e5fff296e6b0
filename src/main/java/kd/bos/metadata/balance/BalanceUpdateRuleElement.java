/*
 * Holds one update rule as JSON-serializable state: id and number, header values as strings, the
 * column map policy, the logic column rows and two version numbers. BalanceUpdateRuleTemplate
 * turns it to and from JSON. BalanceUpdateRuleWriter reads the balance table and the source entity
 * from it for the design row, and diffs its props and rows against the stored rule.
 */
package kd.bos.metadata.balance;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.balance.policy.BalanceFieldMapItem;
import kd.bos.metadata.balance.policy.BalanceFieldMapPolicy;

/**
 * Content of an update rule. Header values are kept under the keys of the rule form
 * bal_balanceupdateruleedit ("bal", "bill", "updatetype", "update", "rollback", "periodpolicy",
 * "periodqtytype", "readabletype", "datafilterformula_tag", ...); the entries are the column map
 * (dimentry/occentry) and the logic columns (logicentry).
 */
public class BalanceUpdateRuleElement implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String number;
    /**
     * Insertion order is kept, and the base_defs rows of a rule version follow it. setProps
     * replaces the map, and setProp then writes into the map that was given.
     */
    private Map<String, String> props = new LinkedHashMap<>();
    private BalanceFieldMapPolicy fieldMapPolicy = new BalanceFieldMapPolicy();
    private List<BalanceFieldMapItem> logicItems = new ArrayList<>();
    private long oriVersion;
    private long extVersion;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Map<String, String> getProps() {
        return props;
    }

    public void setProps(Map<String, String> props) {
        this.props = props;
    }

    /**
     * Null when the key has no value.
     */
    public String getProp(String key) {
        return props.get(key);
    }

    public void setProp(String key, String value) {
        props.put(key, value);
    }

    /**
     * Left out of the JSON because the value is already written under the props key "bal"; the
     * same holds for the source entity below.
     */
    @JSONField(serialize = false)
    public String getBalanceTableNumber() {
        return props.get("bal");
    }

    @JSONField(serialize = false)
    public String getSourceEntityNumber() {
        return props.get("bill");
    }

    public BalanceFieldMapPolicy getFieldMapPolicy() {
        return fieldMapPolicy;
    }

    public void setFieldMapPolicy(BalanceFieldMapPolicy fieldMapPolicy) {
        this.fieldMapPolicy = fieldMapPolicy;
    }

    /** Logic column (target) and the bill field it is read from (source). */
    public List<BalanceFieldMapItem> getLogicItems() {
        // The live list is returned, so adding to it changes the rule.
        return logicItems;
    }

    public void setLogicItems(List<BalanceFieldMapItem> logicItems) {
        this.logicItems = logicItems;
    }

    public long getOriVersion() {
        return oriVersion;
    }

    public void setOriVersion(long oriVersion) {
        this.oriVersion = oriVersion;
    }

    public long getExtVersion() {
        return extVersion;
    }

    public void setExtVersion(long extVersion) {
        this.extVersion = extVersion;
    }
}
