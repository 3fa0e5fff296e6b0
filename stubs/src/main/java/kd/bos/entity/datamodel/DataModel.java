// Stand-in for the host platform: a form's model over one entity object; getValue of a reference field gives the
// referenced object; setValue converts the value to the field's type, writes a header field or an entry row's
// field and tells the listener (the form's plug-ins) unless the model is initialising. It keeps each entry's
// current row and the fields changed since the data was last marked unchanged.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;

public class DataModel implements IDataModel {
    private final MainEntityType type;
    private final DynamicObject data;
    private final Consumer<PropertyChangedArgs> listener;
    private boolean changed;
    private int init;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Set<String> changes = new LinkedHashSet<>();

    public DataModel(MainEntityType type, DynamicObject data, Consumer<PropertyChangedArgs> listener) {
        this.type = type;
        this.data = data;
        this.listener = listener;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The stub ignores includeEntry and hands back the same object either way, whereas the
     * platform's model uses the flag to decide whether the entry rows are loaded into the returned
     * object.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, 0);
    }

    @Override
    public Object getValue(String key, int row) {
        FieldProp prop = property(key);
        return prop instanceof BasedataProp ? target(prop, row).getDynamicObject(key) : target(prop, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, 0);
    }

    /** In an entry, row may be the row count: the value goes into a new row. */
    @Override
    public void setValue(String key, Object value, int row) {
        FieldProp prop = property(key);
        DynamicObject target = target(prop, row);
        Object old = target.get(key);
        Object v = convert(prop, value);
        if (Objects.equals(old, v)) {
            return;
        }
        target.set(key, v);
        if (init == 0) {
            changed = true;
            changes.add(prop.getDisplayName().getLocaleValue());
            listener.accept(new PropertyChangedArgs(prop, new ChangeData[] {new ChangeData(row)}));
        }
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return data.getDynamicObjectCollection(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection coll = data.getDynamicObjectCollection(entryKey);
        for (int i = rows.length - 1; i >= 0; i--) {
            coll.remove(rows[i]);
        }
        changed = true;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        data.getDynamicObjectCollection(entryKey).clear();
        changed = true;
    }

    /** The names of the fields changed since the data was last marked unchanged. */
    @Override
    public String getChangeDesc() {
        return String.join(", ", changes);
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
        if (!changed) {
            changes.clear();
        }
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init--;
    }

    private FieldProp property(String key) {
        IDataEntityProperty prop = type.findProperty(key);
        if (!(prop instanceof FieldProp)) {
            throw new KDBizException("No field " + key + " on " + type.getName());
        }
        return (FieldProp) prop;
    }

    private DynamicObject target(FieldProp prop, int row) {
        if (!(prop.getParent() instanceof EntryType)) {
            return data;
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(((EntryType) prop.getParent()).getName());
        return row == rows.size() ? rows.addNew() : rows.get(row);
    }

    private static Object convert(FieldProp prop, Object value) {
        if (!(value instanceof String) || prop.getPropertyType() == String.class) {
            return value;
        }
        String text = ((String) value).trim();
        Class<?> cls = prop.getPropertyType();
        if (cls == long.class) {
            return Long.valueOf(text);
        } else if (cls == int.class) {
            return Integer.valueOf(text);
        } else if (cls == boolean.class) {
            return "1".equals(text) || Boolean.parseBoolean(text);
        } else if (cls == BigDecimal.class) {
            return new BigDecimal(text);
        } else if (cls == Date.class) {
            try {
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                throw new KDBizException("Not a date: " + text);
            }
        }
        return value;
    }
}
