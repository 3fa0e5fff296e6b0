/*
 * init fills the form from a saved rule inside one initialisation bracket. It sets the header
 * values and the operation choices, then the value types, then the dimension and occurrence rows
 * through setEntryConfig, and last the sort and logic rows. setEntryConfig also runs on its own
 * with a null rule and calls periodQtyTypeChanged last, so the INIT rows show the period quantity
 * type. colName and exprDesc turn stored field keys and formula JSON into display text.
 */
package kd.bos.bal.formplugin.updaterule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bal.common.BalUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.balance.BalanceUpdateRuleElement;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.balance.policy.BalanceFieldMapItem;
import kd.bos.metadata.balance.policy.BalanceFormula;

import org.apache.commons.lang3.StringUtils;

/**
 * Binds an update rule to the form bal_balanceupdateruleedit: header fields from the rule's props,
 * a dimension row (dimentry) for each MAIN, DIM, AUX and RDD column of the balance table and an
 * occurrence row (occentry) for each OCC, INIT and COVER column, the sort columns (props "sortcol")
 * and the logic columns.
 */
class RuleBindHandler {
    static final BizDataType[] DIM_TYPES = {BizDataType.MAIN, BizDataType.DIM, BizDataType.AUX, BizDataType.RDD};
    /**
     * Also the order in which setEntryConfig checks an occurrence row's type.
     */
    static final BizDataType[] OCC_TYPES = {BizDataType.OCC, BizDataType.INIT, BizDataType.COVER};

    static void init(IFormView view, BalanceUpdateRuleMetadata meta) {
        IDataModel model = view.getModel();
        MainEntityType type = model.getDataEntityType();
        BalanceUpdateRuleElement rule = meta.getRuleElement();
        // The finally block ends initialisation even when a step throws.
        model.beginInit();
        try {
            model.setValue("id", rule.getId());
            model.setValue("number", rule.getNumber());
            model.setValue("isv", meta.getIsv());
            for (Map.Entry<String, String> prop : rule.getProps().entrySet()) {
                IDataEntityProperty field = type.findProperty(prop.getKey());
                // Only keys naming a property whose parent is the main type itself are copied;
                // properties of other parents and unknown keys are skipped.
                if (field != null && field.getParent() == type) {
                    model.setValue(prop.getKey(), prop.getValue());
                }
            }
            if (model.getValue("bill") != null) {
                // update and rollback are read before RuleUtil.reSetOpSelect and written back
                // after it, so the rule's saved operations end up in the fields whatever that call
                // sets.
                Object update = model.getValue("update");
                Object rollback = model.getValue("rollback");
                RuleUtil.reSetOpSelect(view);
                model.setValue("update", update);
                model.setValue("rollback", rollback);
            }
            setDimValtypes(view);
            setEntryConfig(view, rule);
            DynamicObject data = model.getDataEntity(true);
            // A missing sortcol prop becomes "", which gives no rows; split drops empty parts, so
            // "a,,b" gives rows a and b.
            for (String col : StringUtils.split(StringUtils.defaultString(rule.getProp("sortcol")), ',')) {
                DynamicObject row = data.getDynamicObjectCollection("sortentry").addNew();
                row.set("sortcol", col);
                // Sort columns are named from the balance entity, and the logic sources below from
                // the bill entity.
                row.set("sortcolname", RuleUtil.getColFullName(RuleUtil.getMainEntityType(model, "bal"), col));
            }
            for (BalanceFieldMapItem item : rule.getLogicItems()) {
                DynamicObject row = data.getDynamicObjectCollection("logicentry").addNew();
                row.set("logiccol", item.getTargetField());
                row.set("logicsrc", item.getSourceField());
                row.set("logicsrcname", RuleUtil.getColFullName(RuleUtil.getMainEntityType(model, "bill"), item.getSourceField()));
            }
        } finally {
            model.endInit();
        }
    }

    /**
     * The occurrence rows of INIT columns show the column type the rule's quantities go to on a
     * period table: "1" opening (INIT), "2" income (IN), "3" issue (OUT), as the engine moves them.
     */
    static void periodQtyTypeChanged(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject bal = model.getDataEntity().getDynamicObject("bal");
        // Nothing changes while no balance is chosen.
        if (bal == null) {
            return;
        }
        String qtyType = (String) model.getValue("periodqtytype");
        // Any other value, null included, maps to INIT: "3" sets the OUT number on each INIT row,
        // and "1" restores INIT.
        BizDataType type = "2".equals(qtyType) ? BizDataType.IN : "3".equals(qtyType) ? BizDataType.OUT : BizDataType.INIT;
        // The INIT columns come from the balance table found by the chosen balance's id.
        Set<String> initCols = BalanceTB.getBalanceTB(bal.getString("id")).getColsByDataType(BizDataType.INIT);
        for (DynamicObject row : model.getDataEntity(true).getDynamicObjectCollection("occentry")) {
            // Rows of OCC and COVER columns keep their own type.
            if (initCols.contains(row.getString("occbalcol"))) {
                row.set("occcoltype", type.getNumber());
            }
        }
    }

    /**
     * The value types of a dimension: "0" a bill field, "4" none, "6" an expression. Type "5"
     * (matched against the balance's rows) is not offered: the engine's UpdateRule does not read it.
     */
    static void setDimValtypes(IFormView view) {
        // The combo's items are replaced on each call, so the list is the same every time.
        List<ComboItem> items = new ArrayList<>(3);
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("来源单据字段", "RuleBindHandler_0", "bos-biz-balance")), "0"));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("不取值", "RuleBindHandler_1", "bos-biz-balance")), "4"));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("表达式", "RuleBindHandler_2", "bos-biz-balance")), "6"));
        ComboEdit edit = view.getControl("dimvaltype");
        edit.setComboItems(items);
    }

    /**
     * Builds the dimension and occurrence rows of the chosen balance table. With a rule, each row
     * takes the rule's mapping of its column (types normalised by BalUtil.handleCompatible);
     * without one (the bill or balance changed), each row starts as "0" with no bill field.
     */
    static void setEntryConfig(IFormView view, BalanceUpdateRuleElement rule) {
        IDataModel model = view.getModel();
        DynamicObject data = model.getDataEntity(true);
        DynamicObjectCollection dims = data.getDynamicObjectCollection("dimentry");
        DynamicObjectCollection occs = data.getDynamicObjectCollection("occentry");
        // Clearing first lets this run again after the bill or balance changes without duplicating
        // rows; with no balance both entries stay empty.
        dims.clear();
        occs.clear();
        DynamicObject bal = data.getDynamicObject("bal");
        if (bal == null) {
            return;
        }
        BalanceTB tb = BalanceTB.getBalanceTB(bal.getString("id"));
        Set<String> dimCols = tb.getColsByDataType(DIM_TYPES);
        // keycol gets no dimension row.
        dimCols.remove("keycol");
        Set<String> occCols = tb.getColsByDataType(OCC_TYPES);
        Map<String, BalanceFieldMapItem> items = new HashMap<>();
        MainEntityType bill = null;
        if (rule != null) {
            BalUtil.handleCompatible(rule, dimCols, occCols);
            for (BalanceFieldMapItem item : rule.getFieldMapPolicy().getBalanceFieldMapItems()) {
                // When several items target one column, the first one wins.
                items.putIfAbsent(item.getTargetField(), item);
            }
            // Without a chosen bill, colName shows the raw field keys.
            bill = data.getDynamicObject("bill") == null ? null : RuleUtil.getMainEntityType(model, "bill");
        }
        for (String col : dimCols) {
            BalanceFieldMapItem item = items.getOrDefault(col, new BalanceFieldMapItem());
            DynamicObject row = dims.addNew();
            row.set("dimbalcol", col);
            row.set("dimvaltype", StringUtils.defaultString(item.getValType(), "0"));
            row.set("dimbillcol", item.getSourceField());
            row.set("dimbillcolname", colName(bill, item.getSourceField()));
            row.set("dimexpr", exprDesc(item.getFormula()));
            row.set("dimexprformula_tag", item.getFormula());
        }
        for (String col : occCols) {
            BalanceFieldMapItem item = items.getOrDefault(col, new BalanceFieldMapItem());
            DynamicObject row = occs.addNew();
            row.set("occbalcol", col);
            // A column listed under several occurrence types shows the last match in OCC_TYPES
            // order, so COVER beats INIT and INIT beats OCC.
            for (BizDataType type : OCC_TYPES) {
                if (tb.getColsByDataType(type).contains(col)) {
                    row.set("occcoltype", type.getNumber());
                }
            }
            row.set("occvaltype", StringUtils.defaultString(item.getValType(), "0"));
            row.set("occbillcol", item.getSourceField());
            row.set("occbillcolname", colName(bill, item.getSourceField()));
            row.set("occavbqty", exprDesc(item.getAvbQtyFormula()));
            row.set("occavbqtyformula", item.getAvbQtyFormula());
        }
        // Runs after the rows exist, so INIT rows show the period quantity type; this replaces the
        // type set above when periodqtytype is "2" or "3".
        periodQtyTypeChanged(view);
    }

    private static String colName(MainEntityType bill, String col) {
        // With no bill or a blank key, the key is returned unchanged, and null stays null.
        return bill == null || StringUtils.isBlank(col) ? col : RuleUtil.getColFullName(bill, col);
    }

    private static String exprDesc(String formulaJson) {
        // A blank formula gives null; otherwise the JSON is read as a BalanceFormula and its
        // description returned.
        return StringUtils.isBlank(formulaJson) ? null
                : SerializationUtils.fromJsonString(formulaJson, BalanceFormula.class).getExprDesc();
    }
}
