// Stand-in for the host platform: the filter columns (field name and caption) of an entity's header fields.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class EntityTypeUtil {
    public static List<Map<String, Object>> createFilterColumns(GetFilterFieldsParameter param) {
        List<Map<String, Object>> cols = new ArrayList<>();
        for (FieldProp prop : param.getEntityType().getProperties()) {
            boolean noColumn = prop.getAlias() == null || prop.getAlias().isEmpty();
            if (prop instanceof EntryProp || noColumn && !param.isNeedAliasEmptyFieldProp()) {
                continue;
            }
            Map<String, Object> col = new HashMap<>();
            col.put("fieldName", prop.getName());
            col.put("caption", prop.getDisplayName().getLocaleValue());
            cols.add(col);
        }
        return cols;
    }
}
