// Stand-in for the host platform: an Excel-style formula, held as its text; FormulaEngine evaluates it.
package kd.bos.formula.excel;

public class Expr {
    private final String formula;

    public Expr(String formula) {
        this.formula = formula;
    }

    public String getFormula() {
        return formula;
    }
}
