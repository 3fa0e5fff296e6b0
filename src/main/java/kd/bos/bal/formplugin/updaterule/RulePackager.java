/*
 * Copies the edit form's data into the rule element of meta in four steps: id and number, then a
 * freshly built props map, then the field map items, then the logic items. Each run replaces the
 * props, field map items and logic items rather than merging, so what the form no longer holds
 * also leaves the rule. The only shared state is the form's "id" field, which may be written here
 * before it is copied into the rule.
 */
package kd.bos.bal.formplugin.updaterule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bal.common.BalUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.metadata.balance.BalanceUpdateRuleElement;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.balance.policy.BalanceFieldMapItem;

import org.apache.commons.lang3.StringUtils;

/**
 * Fills a rule from the data of the form bal_balanceupdateruleedit: every non-blank header field
 * but the form's own state goes to the rule's props under its key (references as the referenced
 * number), the sort columns to props "sortcol", the dimension and occurrence rows to the field map
 * and the logic rows to the logic items. A new rule gets its id here, kept in the form's "id", so
 * that saving the form again saves the same rule.
 */
class RulePackager {
    /**
     * These fields are left out of props; id and number go to the rule's own setters instead.
     */
    private static final List<String> FORM_STATE = Arrays.asList("id", "number", "isv", "ver", "oldflag");

    /**
     * meta must already hold a rule element.
     */
    static void packageRule(BalanceUpdateRuleMetadata meta, DynamicObject data) {
        BalanceUpdateRuleElement rule = meta.getRuleElement();
        // An id already on the rule is kept, even if the form's "id" differs.
        if (StringUtils.isBlank(rule.getId())) {
            if (StringUtils.isBlank(data.getString("id"))) {
                // The id goes into the form before it goes to the rule, so the rule takes whatever
                // id the form holds afterwards.
                data.set("id", String.valueOf(DB.genGlobalLongId()));
            }
            rule.setId(data.getString("id"));
        }
        // A blank number leaves the rule's current number unchanged.
        if (StringUtils.isNotBlank(data.getString("number"))) {
            rule.setNumber(data.getString("number"));
        }
        Map<String, String> props = new LinkedHashMap<>();
        for (IDataEntityProperty field : ((MainEntityType) data.getDataEntityType()).getProperties()) {
            // Entry properties and form-state fields give null here, so the blank check below
            // drops them.
            String value = field instanceof EntryProp || FORM_STATE.contains(field.getName()) ? null : data.getString(field.getName());
            // Because props is rebuilt on every call, a header field cleared in the form drops its
            // key from the rule.
            if (StringUtils.isNotBlank(value)) {
                props.put(field.getName(), value);
            }
        }
        List<String> sortCols = new ArrayList<>();
        for (DynamicObject row : data.getDynamicObjectCollection("sortentry")) {
            // Blank rows are skipped, so rows "a", "" and "b" give "a,b".
            if (StringUtils.isNotBlank(row.getString("sortcol"))) {
                sortCols.add(row.getString("sortcol"));
            }
        }
        if (!sortCols.isEmpty()) {
            // Put after the header fields, so this value replaces any header field also named
            // "sortcol".
            props.put("sortcol", String.join(",", sortCols));
        }
        rule.setProps(props);

        // Dimension items come first, then occurrence items, each in row order. Unlike sort and
        // logic rows, rows with a blank balance column still become items.
        List<BalanceFieldMapItem> items = new ArrayList<>();
        List<String> dimCols = new ArrayList<>();
        List<String> occCols = new ArrayList<>();
        for (DynamicObject row : data.getDynamicObjectCollection("dimentry")) {
            dimCols.add(row.getString("dimbalcol"));
            items.add(item(row.getString("dimbalcol"), row.getString("dimvaltype"), row.getString("dimbillcol")));
            // Sets the formula on the item just added; a blank formula becomes null.
            items.get(items.size() - 1).setFormula(StringUtils.trimToNull(row.getString("dimexprformula_tag")));
        }
        for (DynamicObject row : data.getDynamicObjectCollection("occentry")) {
            occCols.add(row.getString("occbalcol"));
            items.add(item(row.getString("occbalcol"), row.getString("occvaltype"), row.getString("occbillcol")));
            items.get(items.size() - 1).setAvbQtyFormula(StringUtils.trimToNull(row.getString("occavbqtyformula")));
        }
        rule.getFieldMapPolicy().setBalanceFieldMapItems(items);
        // Called after the new items are set, with the dimension and occurrence target columns in
        // row order, blanks included.
        BalUtil.handleCompatible(rule, dimCols, occCols);

        List<BalanceFieldMapItem> logics = new ArrayList<>();
        for (DynamicObject row : data.getDynamicObjectCollection("logicentry")) {
            if (StringUtils.isNotBlank(row.getString("logiccol"))) {
                // Logic items carry no value type, and rows with a blank logiccol are skipped.
                logics.add(item(row.getString("logiccol"), null, row.getString("logicsrc")));
            }
        }
        rule.setLogicItems(logics);
    }

    /**
     * The target is kept as given, while valType and source are trimmed to null, so " f1 " becomes
     * "f1" and " " becomes null.
     */
    private static BalanceFieldMapItem item(String target, String valType, String source) {
        BalanceFieldMapItem item = new BalanceFieldMapItem();
        item.setTargetField(target);
        item.setValType(StringUtils.trimToNull(valType));
        item.setSourceField(StringUtils.trimToNull(source));
        return item;
    }
}
