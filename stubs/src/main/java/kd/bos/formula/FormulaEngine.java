// Stand-in for the host platform: evaluates constant Excel-style formulas: numbers, "text", TRUE/FALSE,
// + - * / (numbers), & (text), parentheses, TODAY() and NOW(); an optional leading '='.
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Calendar;

import kd.bos.formula.excel.Expr;

public class FormulaEngine {
    private final String src;
    private int pos;

    private FormulaEngine(String src) {
        this.src = src;
    }

    public static Object execExcelFormula(Expr expr) {
        String text = expr.getFormula() == null ? "" : expr.getFormula().trim();
        FormulaEngine p = new FormulaEngine(text.startsWith("=") ? text.substring(1) : text);
        Object val = p.concat();
        p.skip();
        if (p.pos < p.src.length()) {
            throw p.error();
        }
        return val;
    }

    private Object concat() {
        Object left = additive();
        while (eat('&')) {
            left = text(left) + text(additive());
        }
        return left;
    }

    private Object additive() {
        Object left = term();
        while (true) {
            if (eat('+')) {
                left = num(left).add(num(term()));
            } else if (eat('-')) {
                left = num(left).subtract(num(term()));
            } else {
                return left;
            }
        }
    }

    private Object term() {
        Object left = unary();
        while (true) {
            if (eat('*')) {
                left = num(left).multiply(num(unary()));
            } else if (eat('/')) {
                left = num(left).divide(num(unary()), MathContext.DECIMAL64);
            } else {
                return left;
            }
        }
    }

    private Object unary() {
        if (eat('-')) {
            return num(unary()).negate();
        }
        if (eat('+')) {
            return num(unary());
        }
        return primary();
    }

    private Object primary() {
        skip();
        if (eat('(')) {
            Object val = concat();
            expect(')');
            return val;
        }
        int start = pos;
        char c = pos < src.length() ? src.charAt(pos) : 0;
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (true) {
                if (pos >= src.length()) {
                    throw error();
                }
                char ch = src.charAt(pos++);
                if (ch == '"') {
                    if (pos < src.length() && src.charAt(pos) == '"') {
                        pos++;
                    } else {
                        return sb.toString();
                    }
                }
                sb.append(ch);
            }
        }
        if (Character.isDigit(c) || c == '.') {
            while (pos < src.length() && (Character.isDigit(src.charAt(pos)) || src.charAt(pos) == '.')) {
                pos++;
            }
            return new BigDecimal(src.substring(start, pos));
        }
        while (pos < src.length() && Character.isLetter(src.charAt(pos))) {
            pos++;
        }
        String name = src.substring(start, pos).toUpperCase();
        if ("TRUE".equals(name) || "FALSE".equals(name)) {
            return Boolean.valueOf(name);
        }
        if (("TODAY".equals(name) || "NOW".equals(name)) && eat('(')) {
            expect(')');
            Calendar cal = Calendar.getInstance();
            if ("TODAY".equals(name)) {
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
            }
            return cal.getTime();
        }
        pos = start;
        throw error();
    }

    private static BigDecimal num(Object val) {
        if (val instanceof BigDecimal) {
            return (BigDecimal) val;
        }
        throw new IllegalArgumentException("not a number: " + val);
    }

    private static String text(Object val) {
        return val instanceof BigDecimal ? ((BigDecimal) val).toPlainString() : String.valueOf(val);
    }

    private void skip() {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
            pos++;
        }
    }

    private boolean eat(char c) {
        skip();
        if (pos < src.length() && src.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!eat(c)) {
            throw error();
        }
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("formula syntax error at " + pos + ": " + src);
    }
}
