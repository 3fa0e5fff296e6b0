// Stand-in for the host platform: turns entity queries, loads, saves and deletes into SQL on the entities' tables,
// run through kd.bos.db.DB (so they join the thread's current transaction).
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IModifyTimeProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class EntitySql {
    private final MainEntityType type;
    private final Function<String, ORMHint.JoinHint> joinHinter;
    private final Map<String, String> joins = new LinkedHashMap<>();
    private final StringBuilder from;

    private EntitySql(MainEntityType type, Function<String, ORMHint.JoinHint> joinHinter) {
        this.type = type;
        this.joinHinter = joinHinter;
        this.from = new StringBuilder(type.getAlias()).append(" t0");
    }

    /** Rows of the select items ("path" or "path AS alias"), named by the item or its alias. */
    public static DataSet queryDataSet(String algoKey, MainEntityType type, String selectFields, QFilter[] filters,
            String orderBy, int top, Function<String, ORMHint.JoinHint> joinHinter) {
        List<Field> fields = new ArrayList<>();
        List<Object[]> rows = query(algoKey, type, selectFields, filters, orderBy, top, joinHinter, fields);
        return Algo.create(algoKey).createDataSet(rows, new RowMeta(fields.toArray(new Field[0])));
    }

    /** Flat objects keyed by the select items (or their aliases). */
    public static DynamicObjectCollection query(MainEntityType type, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        List<Field> fields = new ArrayList<>();
        List<Object[]> rows = query("ORM.query", type, selectFields, filters, orderBy, top, null, fields);
        DynamicObjectCollection result = new DynamicObjectCollection(null);
        for (Object[] row : rows) {
            DynamicObject obj = new DynamicObject(null);
            for (int i = 0; i < row.length; i++) {
                obj.set(fields.get(i).getName(), row[i]);
            }
            result.add(obj);
        }
        return result;
    }

    private static List<Object[]> query(String algoKey, MainEntityType type, String selectFields, QFilter[] filters,
            String orderBy, int top, Function<String, ORMHint.JoinHint> joinHinter, List<Field> fields) {
        EntitySql q = new EntitySql(type, joinHinter);
        Map<String, String> aliasCols = new LinkedHashMap<>();
        StringBuilder select = new StringBuilder();
        for (String item : selectFields.split(",")) {
            item = item.trim();
            if (item.isEmpty()) {
                continue;
            }
            String[] parts = item.split("(?i)\\s+as\\s+");
            String name = parts.length > 1 ? parts[1].trim() : item;
            Object[] col = q.resolve(parts[0].trim());
            aliasCols.put(name, (String) col[0]);
            select.append(select.length() == 0 ? "" : ", ").append(col[0]).append(" c").append(fields.size());
            fields.add(new Field(name, dataType((FieldProp) col[1])));
        }
        List<Object> params = new ArrayList<>();
        String where = q.where(filters, params);
        StringBuilder order = new StringBuilder();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                String col = aliasCols.containsKey(parts[0]) ? aliasCols.get(parts[0]) : (String) q.resolve(parts[0])[0];
                order.append(order.length() == 0 ? " ORDER BY " : ", ").append(col)
                        .append(parts.length > 1 ? " " + parts[1] : "");
            }
        }
        String sql = "SELECT " + (top >= 0 ? "TOP " + top + " " : "") + select + " FROM " + q.from + where + order;
        return rows(algoKey, type, sql, params.toArray());
    }

    public static boolean exists(MainEntityType type, QFilter[] filters) {
        return !query(type, type.getPrimaryKey().getName(), filters, null, 1).isEmpty();
    }

    /** Fully loaded objects (fields and entries) of the given pks. */
    public static List<DynamicObject> load(MainEntityType type, Collection<?> pks) {
        if (pks.isEmpty()) {
            return new ArrayList<>();
        }
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        for (Object[] row : select(type, type, null, pks)) {
            DynamicObject obj = new DynamicObject(type);
            fill(obj, type, row, 0);
            byPk.put(obj.getPkValue(), obj);
        }
        for (EntryType entry : tableEntries(type)) {
            for (Object[] row : select(type, entry, entry.getParentColumn(), pks)) {
                DynamicObject parent = byPk.get(row[0]);
                if (parent != null) {
                    fill(parent.getDynamicObjectCollection(entry.getName()).addNew(), entry, row, 1);
                }
            }
        }
        return new ArrayList<>(byPk.values());
    }

    /** Pks of the objects matching all filters. */
    public static Set<Object> queryPks(MainEntityType type, QFilter[] filters) {
        Set<Object> pks = new LinkedHashSet<>();
        String pk = type.getPrimaryKey().getName();
        for (DynamicObject obj : query(type, pk, filters, null, -1)) {
            pks.add(obj.get(pk));
        }
        return pks;
    }

    public static Object[] save(DynamicObject[] objs, OperateOption option) {
        Object[] pks = new Object[objs.length];
        boolean touch = option == null || !"false".equals(option.getVariableValue("updateModifyDate", "true"));
        for (int i = 0; i < objs.length; i++) {
            DynamicObject obj = objs[i];
            MainEntityType type = (MainEntityType) obj.getDataEntityType();
            IModifyTimeProperty mt = type.getModifyTimeProperty();
            if (touch && mt != null && mt.getParent() == type) {
                obj.set(mt.getName(), new Date());
            }
            boolean isNew = isEmptyPk(obj.getPkValue());
            if (isNew) {
                obj.set(type.getPrimaryKey().getName(), DB.genGlobalLongId());
            }
            Object pk = obj.getPkValue();
            List<FieldProp> props = type.getColumns();
            List<Object> values = new ArrayList<>();
            for (FieldProp p : props) {
                values.add(toDb(p, obj.get(p.getName())));
            }
            DBRoute route = route(type);
            if (isNew || !exists(type, new QFilter(type.getPrimaryKey().getName(), "=", pk).toArray())) {
                DB.execute(route, insertSql(type.getAlias(), props, null), values.toArray());
            } else {
                StringBuilder set = new StringBuilder();
                for (FieldProp p : props) {
                    set.append(set.length() == 0 ? "" : ", ").append(p.getAlias()).append("=?");
                }
                values.add(pk);
                DB.execute(route, "UPDATE " + type.getAlias() + " SET " + set + " WHERE " + pkCol(type) + "=?", values.toArray());
            }
            for (EntryType entry : tableEntries(type)) {
                saveEntry(route, entry, pk, obj.getDynamicObjectCollection(entry.getName()));
            }
            pks[i] = pk;
        }
        return pks;
    }

    private static void saveEntry(DBRoute route, EntryType entry, Object parentPk, DynamicObjectCollection rows) {
        DB.execute(route, "DELETE FROM " + entry.getAlias() + " WHERE " + entry.getParentColumn() + "=?", new Object[]{parentPk});
        if (rows == null || rows.isEmpty()) {
            return;
        }
        List<FieldProp> props = entry.getColumns();
        List<Object[]> params = new ArrayList<>();
        int seq = 0;
        for (DynamicObject row : rows) {
            seq++;
            if (isEmptyPk(row.getPkValue())) {
                row.set("id", DB.genGlobalLongId());
            }
            if (row.getInt("seq") == 0) {
                row.set("seq", seq);
            }
            List<Object> values = new ArrayList<>();
            values.add(parentPk);
            for (FieldProp p : props) {
                values.add(toDb(p, row.get(p.getName())));
            }
            params.add(values.toArray());
        }
        DB.executeBatch(route, insertSql(entry.getAlias(), props, entry.getParentColumn()), params);
    }

    public static int delete(MainEntityType type, Collection<?> pks) {
        if (pks.isEmpty()) {
            return 0;
        }
        DBRoute route = route(type);
        Object[] params = pks.toArray();
        for (EntryType entry : tableEntries(type)) {
            DB.execute(route, "DELETE FROM " + entry.getAlias() + " WHERE " + entry.getParentColumn() + " IN ("
                    + marks(params.length) + ")", params);
        }
        return DB.update(route, "DELETE FROM " + type.getAlias() + " WHERE " + pkCol(type) + " IN ("
                + marks(params.length) + ")", params);
    }

    /** Rows of the main table by pk, or of an entry table by parent pk (the parent column first). */
    private static List<Object[]> select(MainEntityType main, EntityType type, String parentCol, Collection<?> pks) {
        String order = parentCol == null ? "" : " ORDER BY " + type.getProperty("seq").getAlias();
        return rows("ORM.load", main, "SELECT " + columnList(parentCol, type.getColumns()) + " FROM " + type.getAlias()
                + " WHERE " + (parentCol == null ? pkCol(type) : parentCol) + " IN (" + marks(pks.size()) + ")" + order,
                pks.toArray());
    }

    private static List<Object[]> rows(String algoKey, MainEntityType type, String sql, Object[] params) {
        List<Object[]> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet(algoKey, route(type), sql, params)) {
            int n = ds.getRowMeta().getFieldCount();
            for (Row row : ds) {
                Object[] values = new Object[n];
                for (int i = 0; i < n; i++) {
                    values[i] = row.get(i);
                }
                rows.add(values);
            }
        }
        return rows;
    }

    private static void fill(DynamicObject obj, EntityType type, Object[] row, int offset) {
        int i = offset;
        for (FieldProp p : type.getColumns()) {
            obj.set(p.getName(), row[i++]);
        }
    }

    private static List<EntryType> tableEntries(MainEntityType type) {
        List<EntryType> entries = new ArrayList<>();
        for (EntryType entry : type.getEntries()) {
            if (entry.getAlias() != null) {
                entries.add(entry);
            }
        }
        return entries;
    }

    private static String columnList(String firstCol, List<FieldProp> props) {
        StringBuilder cols = new StringBuilder(firstCol == null ? "" : firstCol);
        for (FieldProp p : props) {
            cols.append(cols.length() == 0 ? "" : ", ").append(p.getAlias());
        }
        return cols.toString();
    }

    private static String insertSql(String table, List<FieldProp> props, String firstCol) {
        return "INSERT INTO " + table + " (" + columnList(firstCol, props) + ") VALUES ("
                + marks(props.size() + (firstCol == null ? 0 : 1)) + ")";
    }

    private static Object toDb(FieldProp p, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? p.getDefaultValue() : v;
    }

    /** Null, 0 or blank: no object set (a reference) or not saved yet (a pk). */
    public static boolean isEmptyPk(Object pk) {
        return pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L) || pk.toString().trim().isEmpty();
    }

    private static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }

    private static DBRoute route(MainEntityType type) {
        return DBRoute.of(type.getDBRouteKey());
    }

    private static DataType dataType(FieldProp p) {
        Class<?> cls = p.getPropertyType();
        if (cls == long.class) {
            return DataType.LongType;
        } else if (cls == int.class) {
            return DataType.IntegerType;
        } else if (cls == boolean.class) {
            return DataType.BooleanType;
        } else if (cls == Date.class) {
            return DataType.TimestampType;
        } else if ("decimal".equals(p.getFieldType())) {
            return DataType.BigDecimalType;
        }
        return DataType.StringType;
    }

    private String where(QFilter[] filters, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(f.toSql(path -> (String) resolve(path)[0], params));
            }
        }
        return sb.toString();
    }

    /** {column expression, property} of a property path, adding the joins it needs. */
    private Object[] resolve(String path) {
        String[] segs = path.trim().split("\\.");
        EntityType cur = type;
        String alias = "t0";
        String prefix = "";
        for (int i = 0; i < segs.length; i++) {
            FieldProp p = cur.getProperty(segs[i]);
            if (p == null && cur == type) {
                IDataEntityProperty ep = type.findProperty(segs[i]);
                if (ep instanceof FieldProp && ep.getParent() instanceof EntryType) {
                    EntryType entry = (EntryType) ep.getParent();
                    alias = join(entry.getName(), entry.getAlias(), entry.getParentColumn(), alias + "." + pkCol(cur));
                    cur = entry;
                    prefix = entry.getName();
                    p = (FieldProp) ep;
                }
            }
            if (p == null) {
                throw unknown(path);
            }
            prefix = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
            boolean last = i == segs.length - 1;
            if (p instanceof EntryProp && !last) {
                EntryType entry = ((EntryProp) p).getItemType();
                alias = join(prefix, entry.getAlias(), entry.getParentColumn(), alias + "." + pkCol(cur));
                cur = entry;
            } else if (last) {
                return new Object[]{alias + "." + p.getAlias(), p};
            } else if (p instanceof BasedataProp) {
                MainEntityType ref = ((BasedataProp) p).getBaseEntityType();
                FieldProp next = ref == null ? null : ref.getProperty(segs[i + 1]);
                boolean pkNext = ref == null ? "id".equals(segs[i + 1]) : next != null && next.getAlias() != null
                        && next.getAlias().equalsIgnoreCase(pkCol(ref));
                if (pkNext && i + 1 == segs.length - 1) {
                    return new Object[]{alias + "." + p.getAlias(), next == null ? p : next};
                }
                if (ref == null || ref.getAlias() == null) {
                    throw unknown(path);
                }
                alias = join(prefix, ref.getAlias(), pkCol(ref), alias + "." + p.getAlias());
                cur = ref;
            } else {
                throw unknown(path);
            }
        }
        throw unknown(path);
    }

    private KDBizException unknown(String path) {
        return new KDBizException("Unknown property " + path + " of entity " + type.getName());
    }

    private static String pkCol(EntityType t) {
        return t.getPrimaryKey().getAlias();
    }

    private String join(String path, String table, String joinCol, String onCol) {
        String alias = joins.get(path);
        if (alias == null) {
            alias = "t" + (joins.size() + 1);
            joins.put(path, alias);
            ORMHint.JoinHint hint = joinHinter == null ? null : joinHinter.apply(path);
            from.append(hint == ORMHint.JoinHint.INNER ? " INNER JOIN " : " LEFT JOIN ").append(table).append(' ')
                    .append(alias).append(" ON ").append(alias).append('.').append(joinCol).append('=').append(onCol);
        }
        return alias;
    }
}
