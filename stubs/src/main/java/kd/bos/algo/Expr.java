// Stand-in for the host platform: parses and evaluates DataSet expressions ("expr alias", + - * /, comparisons, to_date).
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.function.Function;

final class Expr {

    final String name;
    final DataType type;
    private final Function<Object[], Object> fn;

    private Expr(String name, DataType type, Function<Object[], Object> fn) {
        this.name = name;
        this.type = type;
        this.fn = fn;
    }

    Object eval(Object[] row) {
        return fn.apply(row);
    }

    static Expr parse(String text, RowMeta meta) {
        String s = text.trim();
        try {
            return new Parser(s, meta).parseAll();
        } catch (RuntimeException e) {
            if (s.length() > 1 && s.startsWith("'") && s.endsWith("'")) {
                String v = s.substring(1, s.length() - 1);
                return new Expr(s, DataType.StringType, r -> v);
            }
            throw e;
        }
    }

    static Object arith(char op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (isIntegral(a) && isIntegral(b)) {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            long r = op == '+' ? x + y : op == '-' ? x - y : op == '*' ? x * y : x / y;
            return a instanceof Long || b instanceof Long ? (Object) r : (Object) (int) r;
        }
        BigDecimal x = toDecimal(a);
        BigDecimal y = toDecimal(b);
        return op == '+' ? x.add(y) : op == '-' ? x.subtract(y) : op == '*' ? x.multiply(y)
            : x.divide(y, MathContext.DECIMAL64);
    }

    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return toDecimal(a).compareTo(toDecimal(b));
        }
        if (a.getClass().isInstance(b) && a instanceof Comparable) {
            @SuppressWarnings("unchecked")
            Comparable<Object> c = (Comparable<Object>) a;
            return c.compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    static Object key(Object v) {
        if (v instanceof Number) {
            BigDecimal d = toDecimal(v);
            return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        }
        return v;
    }

    private static boolean isIntegral(Object v) {
        return v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte;
    }

    private static BigDecimal toDecimal(Object v) {
        return (BigDecimal) DataType.convertValue(DataType.BigDecimalType, v);
    }

    private static DataType promote(DataType a, DataType b) {
        if (a == DataType.IntegerType && b == DataType.IntegerType) {
            return DataType.IntegerType;
        }
        boolean intOrLong = (a == DataType.IntegerType || a == DataType.LongType)
            && (b == DataType.IntegerType || b == DataType.LongType);
        return intOrLong ? DataType.LongType : DataType.BigDecimalType;
    }

    private static final class Parser {

        private final String s;
        private final RowMeta meta;
        private int pos;

        Parser(String s, RowMeta meta) {
            this.s = s;
            this.meta = meta;
        }

        Expr parseAll() {
            Expr e = comparison();
            String alias = ident();
            skip();
            if (pos < s.length()) {
                throw error();
            }
            return new Expr(alias.isEmpty() ? s : alias, e.type, e.fn);
        }

        private Expr comparison() {
            Expr left = additive();
            skip();
            String op = null;
            for (String o : new String[] {">=", "<=", "<>", "!=", "==", "=", ">", "<"}) {
                if (s.startsWith(o, pos)) {
                    op = o;
                    pos += o.length();
                    break;
                }
            }
            if (op == null) {
                return left;
            }
            Expr right = additive();
            String o = op;
            return new Expr(null, DataType.BooleanType, r -> {
                Object a = left.eval(r);
                Object b = right.eval(r);
                if (a == null || b == null) {
                    return null;
                }
                int c = compare(a, b);
                return o.equals(">=") ? c >= 0 : o.equals("<=") ? c <= 0 : o.equals(">") ? c > 0
                    : o.equals("<") ? c < 0 : o.startsWith("=") ? c == 0 : c != 0;
            });
        }

        private Expr additive() {
            Expr e = term();
            while (peek() == '+' || peek() == '-') {
                e = binary(s.charAt(pos++), e, term());
            }
            return e;
        }

        private Expr term() {
            Expr e = unary();
            while (peek() == '*' || peek() == '/') {
                e = binary(s.charAt(pos++), e, unary());
            }
            return e;
        }

        private Expr binary(char op, Expr a, Expr b) {
            return new Expr(null, promote(a.type, b.type), r -> arith(op, a.eval(r), b.eval(r)));
        }

        private Expr unary() {
            if (peek() == '-') {
                pos++;
                Expr e = unary();
                return new Expr(null, e.type, r -> {
                    Object v = e.eval(r);
                    return v == null ? null : v instanceof Integer ? (Object) (-(Integer) v)
                        : v instanceof Long ? (Object) (-(Long) v) : toDecimal(v).negate();
                });
            }
            return primary();
        }

        private Expr primary() {
            char c = peek();
            if (c == '(') {
                pos++;
                Expr e = comparison();
                expect(')');
                return e;
            }
            if (c == '\'') {
                String v = string();
                return new Expr(null, DataType.StringType, r -> v);
            }
            if (Character.isDigit(c) || c == '.') {
                return number();
            }
            String id = ident();
            if (id.isEmpty()) {
                throw error();
            }
            if (peek() == '(') {
                // This stub accepts only to_date as a function call; any other name followed by a
                // parenthesis throws, whereas the platform's expression language offers further
                // functions.
                if (!id.equalsIgnoreCase("to_date")) {
                    throw error();
                }
                pos++;
                Expr text = comparison();
                expect(',');
                Expr fmt = comparison();
                expect(')');
                return new Expr(null, DataType.TimestampType, r -> toDate(text.eval(r), fmt.eval(r)));
            }
            if (id.equalsIgnoreCase("null")) {
                return new Expr(null, DataType.StringType, r -> null);
            }
            if (id.equalsIgnoreCase("true") || id.equalsIgnoreCase("false")) {
                Boolean b = Boolean.valueOf(id.toLowerCase());
                return new Expr(null, DataType.BooleanType, r -> b);
            }
            int idx = meta.getFieldIndex(id);
            return new Expr(null, meta.getField(idx).getDataType(), r -> r[idx]);
        }

        private Expr number() {
            int start = pos;
            while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                pos++;
            }
            String t = s.substring(start, pos);
            if (pos < s.length() && Character.toUpperCase(s.charAt(pos)) == 'L') {
                pos++;
                Long v = Long.valueOf(t);
                return new Expr(null, DataType.LongType, r -> v);
            }
            if (t.indexOf('.') >= 0) {
                BigDecimal v = new BigDecimal(t);
                return new Expr(null, DataType.BigDecimalType, r -> v);
            }
            long v = Long.parseLong(t);
            if (v == (int) v) {
                Integer i = (int) v;
                return new Expr(null, DataType.IntegerType, r -> i);
            }
            return new Expr(null, DataType.LongType, r -> v);
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (true) {
                if (pos >= s.length()) {
                    throw error();
                }
                char c = s.charAt(pos++);
                if (c == '\'') {
                    if (pos < s.length() && s.charAt(pos) == '\'') {
                        pos++;
                    } else {
                        return sb.toString();
                    }
                }
                sb.append(c);
            }
        }

        private String ident() {
            skip();
            int start = pos;
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_'
                || s.charAt(pos) == '.' || s.charAt(pos) == '$')) {
                pos++;
            }
            return s.substring(start, pos);
        }

        private char peek() {
            skip();
            return pos < s.length() ? s.charAt(pos) : 0;
        }

        private void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        private void expect(char c) {
            if (peek() != c) {
                throw error();
            }
            pos++;
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("Bad expression at " + pos + ": " + s);
        }
    }

    private static Object toDate(Object text, Object fmt) {
        if (text == null) {
            return null;
        }
        try {
            return new Timestamp(new SimpleDateFormat(String.valueOf(fmt)).parse(String.valueOf(text)).getTime());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }
}
