// Stand-in for the host platform: turns a FilterCondition into a QFilter over an entity's properties
// (rows joined left to right by their logic).
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    public void buildFilter() {
        filter = null;
        if (condition == null || condition.getFilterRow() == null) {
            return;
        }
        for (FilterCondition.SimpleFilterRow row : condition.getFilterRow()) {
            if (type.findProperty(row.getFieldName().split("\\.")[0]) == null) {
                throw new KDBizException("Unknown filter field " + row.getFieldName() + " of " + type.getName());
            }
            String cp = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase();
            List<Object> values = row.getValue();
            Object value = cp.endsWith("in") ? values : (values == null || values.isEmpty() ? null : values.get(0));
            QFilter f = new QFilter(row.getFieldName(), cp, value);
            if (filter == null) {
                filter = f;
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                filter.or(f);
            } else {
                filter.and(f);
            }
        }
    }

    /** Null when the condition has no rows. */
    public QFilter getQFilter() {
        return filter;
    }
}
