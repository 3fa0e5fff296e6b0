// Stand-in for the host platform: registry of entity metadata (listed in bos_entityobject) read from JSON files (every metadata folder on the class
// path and the folder of system property bal.metadata.dir); creates the entities' tables and runs their plain DDL files.
package kd.bos.entity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.OrgProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final List<String> SQLS = new ArrayList<>();
    private static boolean loaded;

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = findDataEntityType(number);
        if (type == null) {
            throw new KDBizException("Entity metadata not found: " + number);
        }
        return type;
    }

    public static MainEntityType findDataEntityType(String number) {
        ensureLoaded();
        return number == null ? null : TYPES.get(number);
    }

    public static List<Map<String, Object>> getDataEntityOperate(String number) {
        List<Map<String, Object>> ops = new ArrayList<>();
        JSONArray arr = getDataEntityType(number).getMeta().getJSONArray("operations");
        for (int i = 0; arr != null && i < arr.size(); i++) {
            JSONObject op = arr.getJSONObject(i);
            Map<String, Object> m = new HashMap<>();
            m.put("key", op.getString("key"));
            m.put("type", op.getString("type"));
            Map<String, String> name = new HashMap<>();
            name.put("zh_CN", op.getString("name"));
            m.put("name", name);
            ops.add(m);
        }
        return ops;
    }

    /** Called by the database stand-in once, when the database is first opened. */
    public static void createTables() {
        ensureLoaded();
        create(TYPES.values(), SQLS);
    }

    /** Registers the entity files (*.json) of a folder and creates their tables; runs its *.sql files. */
    public static void loadFolder(File dir) {
        ensureLoaded();
        List<MainEntityType> types = new ArrayList<>();
        List<String> sqls = new ArrayList<>();
        readFolder(dir, types, sqls);
        create(types, sqls);
    }

    private static void create(Collection<MainEntityType> types, List<String> sqls) {
        for (MainEntityType type : types) {
            createTables(type);
        }
        for (MainEntityType type : types) {
            DB.execute(DBRoute.meta, "MERGE INTO t_meta_entityobject (fid, fname) KEY (fid) VALUES (?, ?)",
                    new Object[] {type.getName(), type.getMeta().getString("name")});
        }
        for (String sql : sqls) {
            runSql(sql);
        }
    }

    private static synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        List<MainEntityType> types = new ArrayList<>();
        try {
            // last on the class path first: the platform's and the module's folders before an application's
            List<URL> folders = Collections.list(EntityMetadataCache.class.getClassLoader().getResources("metadata"));
            Collections.reverse(folders);
            for (URL folder : folders) {
                if ("file".equals(folder.getProtocol())) {
                    readFolder(new File(folder.toURI()), types, SQLS);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        String dir = System.getProperty("bal.metadata.dir");
        if (dir != null && !dir.trim().isEmpty()) {
            readFolder(new File(dir), types, SQLS);
        }
    }

    private static void readFolder(File dir, List<MainEntityType> types, List<String> sqls) {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IllegalArgumentException("Not a metadata folder: " + dir);
        }
        Arrays.sort(files);
        try {
            for (File f : files) {
                readFile(f.toURI().toURL(), types, sqls);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers an entity file (*.json) or keeps a DDL file (*.sql); other files are ignored. */
    private static void readFile(URL url, List<MainEntityType> types, List<String> sqls) throws IOException {
        if (url.getPath().endsWith(".json")) {
            types.add(register(JSON.parseObject(read(url))));
        } else if (url.getPath().endsWith(".sql")) {
            sqls.add(read(url));
        }
    }

    private static String read(URL url) throws IOException {
        try (InputStream is = url.openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static MainEntityType register(JSONObject json) {
        MainEntityType type = json.containsKey("billNo") ? new BillEntityType(json) : new MainEntityType(json);
        addFields(type, json.getJSONArray("fields"));
        type.setPrimaryKey(string(json, "pk", "id"));
        JSONArray entries = json.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject e = entries.getJSONObject(i);
            EntryType entry = new EntryType(e.getString("key"), e.getString("table"), e.getString("name"),
                    string(e, "pkColumn", "fentryid"), string(e, "parentColumn", "fid"), string(e, "seqColumn", "fseq"));
            addFields(entry, e.getJSONArray("fields"));
            entry.setParent(type);
            type.addProperty(new EntryProp(entry));
        }
        TYPES.put(type.getName(), type);
        return type;
    }

    private static String string(JSONObject json, String key, String def) {
        String v = json.getString(key);
        return v == null ? def : v;
    }

    private static void addFields(EntityType type, JSONArray fields) {
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject f = fields.getJSONObject(i);
            String key = f.getString("key");
            String column = f.getString("column");
            String ftype = f.getString("type");
            String name = f.getString("name");
            FieldProp prop;
            if ("ref".equals(ftype)) {
                boolean strKey = "string".equals(f.getString("refType"));
                String ref = f.getString("ref");
                if ("OrgProp".equals(f.getString("prop"))) {
                    prop = new OrgProp(key, column, name, ref, strKey);
                } else if ("FlexProp".equals(f.getString("prop"))) {
                    prop = new FlexProp(key, column, name, ref, strKey);
                } else {
                    prop = new BasedataProp(key, column, name, ref, strKey);
                }
            } else if ("int".equals(ftype)) {
                prop = new IntegerProp(key, column, name);
            } else if ("date".equals(ftype)) {
                prop = new DateTimeProp(key, column, name);
            } else if ("createdate".equals(ftype)) {
                prop = new CreateDateProp(key, column, name);
            } else {
                prop = new FieldProp(key, column, ftype, name);
            }
            if (f.getInteger("length") != null) {
                prop.setLength(f.getInteger("length"));
            }
            type.addProperty(prop);
        }
    }

    private static void createTables(MainEntityType type) {
        if (type.getAlias() == null) {
            return;
        }
        createTable(type);
        for (EntryType entry : type.getEntries()) {
            if (entry.getAlias() != null) {
                createTable(entry);
            }
        }
        JSONArray indexes = type.getMeta().getJSONArray("indexes");
        for (int i = 0; indexes != null && i < indexes.size(); i++) {
            JSONObject idx = indexes.getJSONObject(i);
            String cols = String.join(",", idx.getJSONArray("columns").toJavaList(String.class));
            DB.execute(DBRoute.meta, "CREATE " + (idx.getBooleanValue("unique") ? "UNIQUE " : "") + "INDEX IF NOT EXISTS IDX_"
                    + type.getAlias() + "_" + i + " ON " + type.getAlias() + " (" + cols + ")");
        }
    }

    private static void createTable(EntityType type) {
        Map<String, String> cols = new LinkedHashMap<>();
        if (type instanceof EntryType) {
            EntryType entry = (EntryType) type;
            cols.put(entry.getParentColumn().toLowerCase(), sqlType(((EntityType) entry.getParent()).getPrimaryKey()));
        }
        for (FieldProp p : type.getColumns()) {
            cols.putIfAbsent(p.getAlias().toLowerCase(), columnDef(p));
        }
        String table = type.getAlias();
        String pkCol = type.getPrimaryKey().getAlias();
        DB.execute(DBRoute.meta, "CREATE TABLE IF NOT EXISTS " + table + " (" + pkCol + " "
                + sqlType(type.getPrimaryKey()) + " NOT NULL PRIMARY KEY)");
        for (Map.Entry<String, String> c : cols.entrySet()) {
            if (!c.getKey().equalsIgnoreCase(pkCol)) {
                DB.execute(DBRoute.meta, "ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + c.getKey() + " " + c.getValue());
            }
        }
    }

    private static String sqlType(FieldProp p) {
        Class<?> cls = p.getPropertyType();
        if ("text".equals(p.getFieldType())) {
            return "CLOB";
        } else if ("string".equals(p.getFieldType())) {
            return "VARCHAR(" + p.getLength() + ")";
        } else if (cls == String.class) {
            return "VARCHAR(100)";
        } else if (cls == long.class) {
            return "BIGINT";
        } else if (cls == int.class) {
            return "INT";
        } else if (cls == boolean.class) {
            return "BOOLEAN";
        } else if ("decimal".equals(p.getFieldType())) {
            return "DECIMAL(23,10)";
        }
        return "TIMESTAMP";
    }

    private static String columnDef(FieldProp p) {
        Object def = p.getDefaultValue();
        String type = sqlType(p);
        if (def == null || "CLOB".equals(type) || "TIMESTAMP".equals(type)) {
            return type;
        }
        return type + " DEFAULT " + (def instanceof String ? "'" + def + "'" : def);
    }

    private static void runSql(String script) {
        StringBuilder sb = new StringBuilder();
        for (String line : script.split("\\r?\\n")) {
            if (line.trim().startsWith("--")) {
                continue;
            }
            sb.append(line).append('\n');
            if (line.trim().endsWith(";")) {
                String sql = sb.toString().trim();
                DB.execute(DBRoute.meta, sql.substring(0, sql.length() - 1));
                sb.setLength(0);
            }
        }
        if (!sb.toString().trim().isEmpty()) {
            DB.execute(DBRoute.meta, sb.toString().trim());
        }
    }
}
