/*
 * A plain bean holding an expression and its description; BalanceFieldMapItem keeps this bean's
 * JSON as text in its formula and available-quantity formula fields.
 */
package kd.bos.metadata.balance.policy;

/**
 * A formula as the formula editor returns it.
 */
public class BalanceFormula {
    private String expression;
    private String exprDesc;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }
}
