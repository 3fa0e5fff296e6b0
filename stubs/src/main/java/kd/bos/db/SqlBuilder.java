// Stand-in for the host platform: collects SQL fragments (joined by a space) and their parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String fragment, Object... fragmentParams) {
        if (sql.length() > 0) {
            sql.append(' ');
        }
        sql.append(fragment);
        if (fragmentParams != null) {
            Collections.addAll(params, fragmentParams);
        }
        return this;
    }

    public SqlBuilder appendIn(String field, Object[] values) {
        if (values == null || values.length == 0) {
            return append("1=0");
        }
        return append(field + " IN (" + String.join(",", Collections.nCopies(values.length, "?")) + ")", values);
    }

    String getSql() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }
}
