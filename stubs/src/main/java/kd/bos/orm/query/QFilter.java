// Stand-in for the host platform: ORM filter tree (property path, compare, value; and/or nest and group).
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final boolean express;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    private QFilter(String property, String cp, Object value, boolean express) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
        this.express = express;
    }

    /** property cp rawSql, e.g. keycol in (SELECT ...). */
    public static QFilter sqlExpress(String property, String cp, String sql) {
        return new QFilter(property, cp, sql, true);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"OR", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** SQL of the tree, nests applied left to right; columnOf maps a property path to its column, params collects values. */
    public String toSql(Function<String, String> columnOf, List<Object> params) {
        String sql = leafSql(columnOf, params);
        for (Object[] nest : nests) {
            sql = "(" + sql + " " + nest[0] + " " + ((QFilter) nest[1]).toSql(columnOf, params) + ")";
        }
        return sql;
    }

    private String leafSql(Function<String, String> columnOf, List<Object> params) {
        String col = columnOf.apply(property);
        if (express) {
            return col + " " + cp + " " + value;
        }
        if (cp.equals("is null") || cp.equals("is not null")) {
            return col + " " + cp.toUpperCase();
        }
        if (cp.equals("in") || cp.equals("not in")) {
            Collection<?> vals = values();
            if (vals.isEmpty()) {
                return cp.equals("in") ? "1=0" : "1=1";
            }
            for (Object v : vals) {
                params.add(param(v));
            }
            return col + " " + cp.toUpperCase() + " (" + String.join(",", Collections.nCopies(vals.size(), "?")) + ")";
        }
        params.add(param(value));
        return col + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
    }

    @Override
    public String toString() {
        String text = property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        for (Object[] nest : nests) {
            text = "(" + text + " " + nest[0] + " " + nest[1] + ")";
        }
        return text;
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Arrays.asList(value);
    }

    private static Object param(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }
}
