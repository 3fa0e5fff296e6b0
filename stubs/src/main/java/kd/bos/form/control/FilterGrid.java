// Stand-in for the host platform: a filter grid: the fields of an entity it offers and the condition it holds;
// the view prints it when a plug-in updates it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private FilterCondition condition = new FilterCondition();
    private String entityNumber;
    private List<Map<String, Object>> columns = new ArrayList<>();

    public void SetValue(FilterCondition condition) {
        this.condition = condition;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setFilterColumns(List<Map<String, Object>> columns) {
        this.columns = columns;
    }

    public State getFilterGridState() {
        return new State();
    }

    @Override
    public String toString() {
        List<Object> fields = new ArrayList<>();
        columns.forEach(col -> fields.add(col.get("fieldName")));
        return "filter on " + (fields.isEmpty() ? "nothing" : entityNumber + " " + fields) + ", condition "
                + SerializationUtils.toJsonString(condition);
    }

    /** What the user has entered in the grid. */
    public class State {
        public FilterCondition getFilterCondition() {
            return condition;
        }
    }
}
