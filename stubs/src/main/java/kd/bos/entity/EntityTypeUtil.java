// Stand-in for the host platform: the columns of a filter grid built from an entity's header properties
// (fieldName, caption, type; compareTypes when asked), without flex fields or table-less properties unless asked.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;

public class EntityTypeUtil {

    public static List<Map<String, Object>> createFilterColumns(GetFilterFieldsParameter param) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (FieldProp prop : param.getEntityType().getProperties()) {
            if (prop instanceof EntryProp || (!param.isNeedFlexField() && prop instanceof FlexProp)
                    || (!param.isNeedAliasEmptyFieldProp() && (prop.getAlias() == null || prop.getAlias().isEmpty()))) {
                continue;
            }
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("fieldName", prop.getName());
            column.put("caption", prop.getDisplayName().getLocaleValue());
            column.put("type", prop.getFieldType());
            if (param.isNeedFieldCompareType()) {
                column.put("compareTypes", Arrays.asList("=", "<>", ">", ">=", "<", "<=", "in", "not in", "like"));
            }
            columns.add(column);
        }
        return columns;
    }
}
