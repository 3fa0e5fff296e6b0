// Stand-in for the host platform: metadata of a main entity (table, route, app, fields, entries), from its metadata file.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IModifyTimeProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class MainEntityType extends EntityType {
    private final JSONObject meta;

    public MainEntityType(JSONObject meta) {
        super(meta.getString("number"), meta.getString("table"), meta.getString("name"));
        this.meta = meta;
    }

    /** The whole metadata file. */
    public JSONObject getMeta() {
        return meta;
    }

    public String getDBRouteKey() {
        return meta.getString("dbRoute");
    }

    public String getAppId() {
        return meta.getString("app");
    }

    public List<EntryType> getEntries() {
        List<EntryType> entries = new ArrayList<>();
        for (FieldProp p : getProperties()) {
            if (p instanceof EntryProp) {
                entries.add(((EntryProp) p).getItemType());
            }
        }
        return entries;
    }

    /** A property by name, `entry.name`, or the name of an entry's field; null when absent. */
    public IDataEntityProperty findProperty(String name) {
        FieldProp p = getProperty(name);
        if (p != null || name == null) {
            return p;
        }
        int dot = name.indexOf('.');
        for (EntryType entry : getEntries()) {
            if (dot > 0 && entry.getName().equals(name.substring(0, dot))) {
                return entry.getProperty(name.substring(dot + 1));
            }
            if (dot < 0 && entry.getProperty(name) != null && !"id".equals(name) && !"seq".equals(name)) {
                return entry.getProperty(name);
            }
        }
        return null;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (FieldProp p : getProperties()) {
            if (p instanceof EntryProp) {
                for (FieldProp ep : ((EntryProp) p).getItemType().getProperties()) {
                    all.putIfAbsent(ep.getName(), ep);
                }
            } else {
                all.put(p.getName(), p);
            }
        }
        return all;
    }

    public IModifyTimeProperty getModifyTimeProperty() {
        IDataEntityProperty p = findProperty(meta.getString("modifyTime"));
        return p instanceof IModifyTimeProperty ? (IModifyTimeProperty) p : null;
    }
}
