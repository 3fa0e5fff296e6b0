package kd.bos.metadata.balance.policy;

import java.io.Serializable;

/**
 * One row of a rule's column map: a balance (or logic) column, its value type and where the value
 * comes from. Value types: "0" bill field, "4"/"5" no value (dimension/occurrence), "6" formula.
 */
public class BalanceFieldMapItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private String targetField;
    private String sourceField;
    private String valType;
    private String formula;
    private String avbQtyFormula;

    public String getTargetField() {
        return targetField;
    }

    public void setTargetField(String targetField) {
        this.targetField = targetField;
    }

    public String getSourceField() {
        return sourceField;
    }

    public void setSourceField(String sourceField) {
        this.sourceField = sourceField;
    }

    public String getValType() {
        return valType;
    }

    public void setValType(String valType) {
        this.valType = valType;
    }

    /** BalanceFormula JSON of a value type "6" row. */
    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    /** BalanceFormula JSON of the available quantity of an occurrence row (rule form field occavbqtyformula). */
    public String getAvbQtyFormula() {
        return avbQtyFormula;
    }

    public void setAvbQtyFormula(String avbQtyFormula) {
        this.avbQtyFormula = avbQtyFormula;
    }
}
