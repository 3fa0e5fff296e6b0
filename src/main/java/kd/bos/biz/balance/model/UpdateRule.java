/*
 * Wraps a designed update rule element with its id and enabled flag, and turns its properties into
 * maps from balance columns to bill fields. Simple getters read the element's properties directly,
 * with defaults for the rule number, update type and readable type. parse builds the field, period
 * and logic maps and the ORM paths once, on first use of any map getter or getEntryName. It stores
 * them in transient fields, so after deserialization they are rebuilt on demand. Balance-table and
 * bill metadata are looked up again on every call rather than held.
 */
package kd.bos.biz.balance.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bal.common.BalUtil;
import kd.bos.dataentity.entity.IBillEntityType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.formula.excel.Expr;
import kd.bos.metadata.balance.BalanceUpdateRuleElement;
import kd.bos.metadata.balance.policy.BalanceFieldMapItem;
import kd.bos.metadata.balance.policy.BalanceFormula;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Runtime form of an update rule (a t_bal_updateruledesign row). Source fields are property names
 * of the bill; a field inside an entry makes the rule an entry-level rule.
 */
public class UpdateRule implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Fixed operation codes passed to BalUtil.isMatch alongside the rule's own operations.
     */
    private static final String RE_CAL = "#re_cal#";
    private static final String RE_ROLLBACK = "#re_rollback#";

    private final String id;
    private final boolean enable;
    private final BalanceUpdateRuleElement rule;
    /**
     * Transient caches filled together by parse; srcColFullNameMap is assigned last and is the
     * field parse checks.
     */
    private transient Map<String, String> targetSrcColMap;
    private transient Map<String, String> periodColMap;
    private transient Map<String, String> logicColMap;
    private transient Map<String, String> srcColFullNameMap;
    private transient String entryName;

    public UpdateRule(String id, boolean enable, BalanceUpdateRuleElement rule) {
        this.id = id;
        this.enable = enable;
        this.rule = rule;
    }

    public String getId() {
        return id;
    }

    public String getRuleNo() {
        // Falls back to the id when the element's number is null, empty or whitespace.
        return StringUtils.isBlank(rule.getNumber()) ? id : rule.getNumber();
    }

    public String getBalanceNo() {
        return rule.getBalanceTableNumber();
    }

    public BalanceTB getBalanceTB() {
        return BalanceTB.getBalanceTB(getBalanceNo());
    }

    public String getEntityNumber() {
        return rule.getSourceEntityNumber();
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isMatchUpdate(String op) {
        // A null op returns false before matching; otherwise both fixed codes and the rule's
        // update and rollback properties go to BalUtil.isMatch.
        return op != null && BalUtil.isMatch(op, RE_CAL, RE_ROLLBACK, rule.getProp("update"), rule.getProp("rollback"));
    }

    public boolean isForwardOp(String op) {
        // Same as isMatchUpdate, but passes only RE_CAL and the rule's update property.
        return op != null && BalUtil.isMatch(op, RE_CAL, rule.getProp("update"));
    }

    /**
     * Field updatetype as a number: 0 increase, 1 decrease.
     */
    public int getUpdateType() {
        // Any value other than "1", including null, yields 0.
        return "1".equals(rule.getProp("updatetype")) ? 1 : 0;
    }

    public String getPeriodQtyType() {
        return rule.getProp("periodqtytype");
    }

    /**
     * "1" in-memory flag, "2" (default) data flag.
     */
    public String getReadableType() {
        // A whitespace-only value also falls back to "2".
        return StringUtils.isBlank(rule.getProp("readabletype")) ? "2" : rule.getProp("readabletype");
    }

    public String getEntryName() {
        // Triggers the one-time parse; the result is null when no mapped field lies inside an
        // entry.
        parse();
        return entryName;
    }

    public String getEntryPkName() {
        // A header-level rule uses the bill's own id; otherwise the entry's id path, e.g.
        // "entryentity.id".
        return getEntryName() == null ? "id" : getEntryName() + ".id";
    }

    public String getSrcNumberCol() {
        MainEntityType type = getBillType();
        // Returns null when the entity type is not a bill type.
        return type instanceof IBillEntityType ? ((IBillEntityType) type).getBillNo() : null;
    }

    public QFilter getFilter() {
        String json = rule.getProp("datafilterformula_tag");
        // A blank filter JSON means no filter, so the method returns null.
        if (StringUtils.isBlank(json)) {
            return null;
        }
        // The stored condition is deserialized and built into a QFilter against the bill's entity
        // type.
        CRCondition condition = SerializationUtils.fromJsonString(json, CRCondition.class);
        FilterBuilder builder = new FilterBuilder(getBillType(), condition.getFilterCondition());
        builder.buildFilter();
        return builder.getQFilter();
    }

    /** Balance column -> bill field, for the column map rows that take a bill field. */
    public Map<String, String> getTargetSrcColMap() {
        parse();
        return targetSrcColMap;
    }

    /** "yearfield"/"monthfield" or "bizdatefield" -> the field the period is computed from. */
    public Map<String, String> getPeriodColMap() {
        parse();
        return periodColMap;
    }

    public Map<String, String> getLogicColMap() {
        parse();
        return logicColMap;
    }

    /** Bill field -> its path for the ORM, e.g. "material" -> "entryentity.material". */
    public Map<String, String> getSrcColFullNameMap() {
        parse();
        return srcColFullNameMap;
    }

    /** Balance column -> formula, for the rows of value type "6". */
    public Map<String, Expr> getColExpr() {
        // Rebuilt on every call, unlike the parsed maps.
        Map<String, Expr> exprs = new HashMap<>();
        for (BalanceFieldMapItem item : getItems()) {
            // Only value type "6" with a non-blank formula counts; a second row for the same
            // target overwrites the first.
            if ("6".equals(item.getValType()) && StringUtils.isNotBlank(item.getFormula())) {
                BalanceFormula formula = SerializationUtils.fromJsonString(item.getFormula(), BalanceFormula.class);
                exprs.put(item.getTargetField(), new Expr(formula.getExpression()));
            }
        }
        return exprs;
    }

    public List<String> getUpdateKeyCol() {
        return getBalanceTB().getKeyCols();
    }

    public Set<String> getOccCol4Update() {
        return getUpdatedCols(BizDataType.OCC, BizDataType.IN, BizDataType.INIT, BizDataType.OUT);
    }

    public Set<String> getCoverCol4Update() {
        return getUpdatedCols(BizDataType.COVER);
    }

    public Set<String> getRddCol4Update() {
        return getUpdatedCols(BizDataType.RDD);
    }

    private Set<String> getUpdatedCols(BizDataType... types) {
        // A rule updates the columns it maps from a bill field or a formula, kept only if the
        // balance table gives them a requested role. E.g. targets {qty, material}, formulas
        // {amount} and OCC columns {qty, amount} yield [qty, amount].
        Set<String> cols = new LinkedHashSet<>(getTargetSrcColMap().keySet());
        cols.addAll(getColExpr().keySet());
        cols.retainAll(getBalanceTB().getColsByDataType(types));
        return cols;
    }

    private List<BalanceFieldMapItem> getItems() {
        return rule.getFieldMapPolicy().getBalanceFieldMapItems();
    }

    private MainEntityType getBillType() {
        return MetadataServiceHelper.getDataEntityType(getEntityNumber());
    }

    private synchronized void parse() {
        // Already parsed; synchronized makes this check and the build one step per instance.
        if (srcColFullNameMap != null) {
            return;
        }
        Map<String, String> targets = new LinkedHashMap<>();
        for (BalanceFieldMapItem item : getItems()) {
            // Value type null or "0" marks a direct field mapping; rows without a source field are
            // skipped.
            if ((item.getValType() == null || "0".equals(item.getValType())) && StringUtils.isNotBlank(item.getSourceField())) {
                targets.put(item.getTargetField(), item.getSourceField());
            }
        }
        Map<String, String> periods = new LinkedHashMap<>();
        String policy = rule.getProp("periodpolicy");
        // Policies "0" and "2" use the year and month fields, and "2" prefixes each with
        // periodfield and a dot. E.g. periodfield "period" and yearfield "year" give
        // "period.year". Any other policy uses bizdatefield if it is set.
        if ("0".equals(policy) || "2".equals(policy)) {
            String prefix = "2".equals(policy) ? rule.getProp("periodfield") + "." : "";
            for (String key : new String[] {"yearfield", "monthfield"}) {
                if (StringUtils.isNotBlank(rule.getProp(key))) {
                    periods.put(key, prefix + rule.getProp(key));
                }
            }
        } else if (StringUtils.isNotBlank(rule.getProp("bizdatefield"))) {
            periods.put("bizdatefield", rule.getProp("bizdatefield"));
        }
        Map<String, String> logics = new LinkedHashMap<>();
        for (BalanceFieldMapItem item : rule.getLogicItems()) {
            logics.put(item.getTargetField(), item.getSourceField());
        }
        MainEntityType billType = getBillType();
        Map<String, String> fullNames = new HashMap<>();
        String entry = null;
        // Every source field of the three maps gets an ORM path; only the part before the first
        // dot is looked up on the bill.
        for (Map<String, String> map : new Map[] {targets, periods, logics}) {
            for (String src : map.values()) {
                IDataEntityProperty prop = billType.findProperty(src.split("\\.")[0]);
                IDataEntityType parent = prop == null ? null : prop.getParent();
                // A property whose parent is not the main entity lies in an entry, so its path
                // gets the entry name as prefix, e.g. "material" becomes "entryentity.material".
                // The first entry found names the rule's entry. Unknown fields keep their own
                // name.
                if (parent != null && !(parent instanceof MainEntityType)) {
                    entry = entry == null ? parent.getName() : entry;
                    fullNames.put(src, parent.getName() + "." + src);
                } else {
                    fullNames.put(src, src);
                }
            }
        }
        // Stored as unmodifiable maps; the full-name map is written last, after the others, since
        // parse checks it.
        this.targetSrcColMap = Collections.unmodifiableMap(targets);
        this.periodColMap = Collections.unmodifiableMap(periods);
        this.logicColMap = Collections.unmodifiableMap(logics);
        this.entryName = entry;
        this.srcColFullNameMap = Collections.unmodifiableMap(fullNames);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use only the id, so two rules with the same id count as one in sets.
        return o instanceof UpdateRule && id.equals(((UpdateRule) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "UpdateRule[" + id + ", " + getBalanceNo() + ", " + getEntityNumber() + "]";
    }
}
