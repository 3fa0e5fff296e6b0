package kd.bos.biz.balance.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.bos.algo.DataType;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IModifyTimeProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 余额表定义：一条 bal_balanceinfo 记录（类型、更新策略、快照策略、状态、插件）加上余额表实体的字段。
 * The role (BizDataType) of each field is a row of the record's entry colentry (col = field key,
 * datatype = BizDataType number); keycol is AUX when not listed. Column names are the entity's
 * lower-case field keys; getColFieldMap maps them to their lower-case physical columns.
 */
public class BalanceTB implements Serializable {

    private static final long serialVersionUID = 2306185718529018512L;

    /** key: account + "_" + balance name */
    private static final Map<String, BalanceTB> CACHE = new ConcurrentHashMap<>();
    /** route key + ":" + table of the tables this process has made sure exist */
    private static final Set<String> CREATED_TBS = ConcurrentHashMap.newKeySet();

    private final String name;
    private final String tb;
    private final String appId;
    private final String routeKey;
    private final String type;
    private final String updatePolicy;
    private final String snapshotPolicy;
    private final String sysStatus;
    private final String modifyTimeCol;
    private final List<String> plugins = new ArrayList<>(2);
    /** field key -> role, in the order of the definition's colentry */
    private final Map<String, BizDataType> colTypes = new LinkedHashMap<>();
    private final Map<String, String> colFieldMap = new LinkedHashMap<>();
    private final Map<String, Class<?>> colClasses = new LinkedHashMap<>();
    private final ConcurrentMap<String, String> occAppCache = new ConcurrentHashMap<>();
    private List<String> insertCols;

    private BalanceTB(String name) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(name);
        DynamicObject info = BusinessDataServiceHelper.loadSingle(name, "bal_balanceinfo");
        if (info == null) {
            throw new KDBizException(ResManager.loadKDString("余额表{0}不存在。", "BalanceTB_0", "bos-biz-balance", name));
        }
        this.name = name;
        this.tb = entityType.getAlias();
        this.appId = entityType.getAppId();
        this.routeKey = entityType.getDBRouteKey();
        this.type = info.getString("balancetype");
        this.updatePolicy = info.getString("updatepolicy");
        this.snapshotPolicy = info.getString("snapshotpolicy");
        this.sysStatus = info.getString("sysstatus");
        IModifyTimeProperty mt = entityType.getModifyTimeProperty();
        this.modifyTimeCol = mt == null ? null : mt.getName();
        for (DynamicObject row : info.getDynamicObjectCollection("pluginentry")) {
            plugins.add(row.getString("plugin"));
        }
        for (IDataEntityProperty prop : entityType.getAllFields().values()) {
            String alias = prop.getAlias();
            if (alias != null && !alias.trim().isEmpty()) {
                colFieldMap.put(prop.getName(), alias.toLowerCase(Locale.ENGLISH));
                colClasses.put(prop.getName(), prop instanceof ISimpleProperty ? ((ISimpleProperty) prop).getPropertyType() : Object.class);
            }
        }
        for (DynamicObject row : info.getDynamicObjectCollection("colentry")) {
            colTypes.put(row.getString("col"), BizDataType.getType(row.getString("datatype")));
        }
        if (colFieldMap.containsKey("keycol")) {
            colTypes.putIfAbsent("keycol", BizDataType.AUX);
        }
    }

    /**
     * Cached per account; throws for a name that is no balance table.
     */
    public static BalanceTB getBalanceTB(String balName) {
        return CACHE.computeIfAbsent(cacheKey(balName), key -> new BalanceTB(balName));
    }

    /**
     * Forgets the cached definition, so the next getBalanceTB reads it again (called when a
     * balance's version changes).
     */
    public static void clearCache(String balName) {
        CACHE.remove(cacheKey(balName));
    }

    private static String cacheKey(String balName) {
        return RequestContext.get().getAccountId() + "_" + balName;
    }

    public String getName() {
        return name;
    }

    public String getTb() {
        return tb;
    }

    public String getSnapshotTb() {
        return tb + "_sp";
    }

    public String getTmpSnapshotTb() {
        return tb + "_tp";
    }

    public String getOrCreateTxTb(DBRoute db) {
        return ensure(db, tb + "_tx", BalTbUtil.getCreateTxTbSQL(tb + "_tx"));
    }

    public String getOrCreateAsyncInfoTb(DBRoute db) {
        return ensure(db, tb + "_as", BalTbUtil.getCreateAsyncInfoTbSQL(tb + "_as"));
    }

    public String getOrCreateTempAsyncInfoTb(DBRoute db) {
        return ensure(db, tb + "_aq", BalTbUtil.getCreateTempAsyncInfoTbSQL(tb + "_aq"));
    }

    public String getUpdateLockTb() {
        return ensure(getDbRoute(), tb + "_tl", BalTbUtil.getCreateUpdateLockTbSQL(tb + "_tl"));
    }

    public String getColBackTb() {
        return ensure(getDbRoute(), tb + "_kb", BalTbUtil.getCreateColBackSQL(tb + "_kb"));
    }

    private static synchronized String ensure(DBRoute db, String table, String[] ddl) {
        String key = db.getRouteKey() + ":" + table.toUpperCase(Locale.ENGLISH);
        if (!CREATED_TBS.contains(key)) {
            BalTbUtil.executeDDL(db, ddl);
            CREATED_TBS.add(key);
        }
        return table;
    }

    public DBRoute getDbRoute() {
        return DBRoute.of(routeKey);
    }

    public String getAppId() {
        return appId;
    }

    public boolean isEnable() {
        return "0".equals(sysStatus);
    }

    /**
     * "realtime" or "period".
     */
    public String getType() {
        return type;
    }

    public boolean isPerBal() {
        return "period".equals(type);
    }

    public boolean isRealBal() {
        return "realtime".equals(type);
    }

    /**
     * Update policy "A" is synchronous, "C" fully asynchronous; "B" (partly asynchronous) is
     * neither.
     */
    public boolean isSyncUpdate() {
        return "A".equals(updatePolicy);
    }

    public boolean isAsyncUpdate() {
        return "C".equals(updatePolicy);
    }

    /**
     * The update policy code ("A"/"B"/"C"), as written to the update log.
     */
    public String getUpdateType() {
        return updatePolicy;
    }

    public String getSnapshotPolicy() {
        return snapshotPolicy;
    }

    public List<String> getPlugins() {
        return new ArrayList<>(plugins);
    }

    public ConcurrentMap<String, String> getOccAppCache() {
        return occAppCache;
    }

    public String getModifyTimeCol() {
        return modifyTimeCol;
    }

    public String getPeriodCol() {
        return firstCol(BizDataType.PER);
    }

    public String getEndPeriodCol() {
        return firstCol(BizDataType.ENDPER);
    }

    private String firstCol(BizDataType type) {
        Set<String> cols = getColsByDataType(type);
        return cols.isEmpty() ? null : cols.iterator().next();
    }

    /**
     * A new mutable set on every call, in definition order.
     */
    public Set<String> getColsByDataType(BizDataType... types) {
        List<BizDataType> list = Arrays.asList(types);
        Set<String> cols = new LinkedHashSet<>();
        for (Map.Entry<String, BizDataType> entry : colTypes.entrySet()) {
            if (list.contains(entry.getValue())) {
                cols.add(entry.getKey());
            }
        }
        return cols;
    }

    public Set<String> getAllTypeCols() {
        return new LinkedHashSet<>(colTypes.keySet());
    }

    public Set<String> getOccCols() {
        return getColsByDataType(BizDataType.OCC);
    }

    public Set<String> getCoverCols() {
        return getColsByDataType(BizDataType.COVER);
    }

    /**
     * The key (dimension) columns MAIN and DIM in definition order; keycol is computed from them,
     * and UpdateRule.getUpdateKeyCol returns this list.
     */
    public List<String> getKeyCols() {
        return new ArrayList<>(getColsByDataType(BizDataType.MAIN, BizDataType.DIM));
    }

    public Map<String, DataType> getCoverColType() {
        Map<String, DataType> types = new LinkedHashMap<>();
        for (String col : getCoverCols()) {
            Class<?> c = colClasses.get(col);
            if (c == null) {
                types.put(col, null);
            } else if (c == String.class) {
                types.put(col, DataType.StringType);
            } else if (c == Boolean.class || c == boolean.class) {
                types.put(col, DataType.BooleanType);
            } else if (Date.class.isAssignableFrom(c)) {
                types.put(col, DataType.TimestampType);
            } else if (c == Integer.class || c == int.class) {
                types.put(col, DataType.IntegerType);
            } else if (c == Long.class || c == long.class) {
                types.put(col, DataType.LongType);
            } else {
                types.put(col, BigDecimal.class.isAssignableFrom(c) ? DataType.BigDecimalType : null);
            }
        }
        return types;
    }

    /**
     * Columns zipped into the backup of an archived record: every typed column except id and
     * keycol, sorted by name.
     */
    public List<String> getColList4RecordSplit() {
        List<String> cols = new ArrayList<>(colTypes.keySet());
        cols.remove("id");
        cols.remove("keycol");
        Collections.sort(cols);
        return cols;
    }

    public Map<String, String> getColFieldMap() {
        return colFieldMap;
    }

    /**
     * A balance table is one physical table, so every column maps to the suffix "".
     */
    public Map<String, String> getColTbMap() {
        Map<String, String> map = new LinkedHashMap<>();
        for (String col : colFieldMap.keySet()) {
            map.put(col, "");
        }
        return map;
    }

    /**
     * Alias of a snapshot column beside the bill columns in joined data.
     */
    public String toOldSpCol(String col) {
        return "old_" + col;
    }

    /**
     * Quantity columns keep their main-table column names in _sp and _tp.
     */
    public static String parse2SnapName(String fieldName) {
        return fieldName;
    }

    /**
     * Name of the per-cover-column flag set while snapshot rows are summed.
     */
    public static String parseCoverFlag(String coverCol) {
        return coverCol + "_cf";
    }

    /**
     * Keys of the parameter maps that the engine binds to getInsertSql, in placeholder order.
     */
    public List<String> getInsertCols() {
        if (insertCols == null) {
            List<String> cols = new ArrayList<>(Arrays.asList("id", "keycol", "billno", "entryseq", "billid", "entryid"));
            if (isPerBal()) {
                cols.add(getPeriodCol());
            }
            cols.addAll(getColsByDataType(BizDataType.OCC, BizDataType.IN, BizDataType.INIT, BizDataType.OUT));
            cols.addAll(getCoverCols());
            cols.addAll(Arrays.asList("billname", "updatetime", "updatetype", "updaterule", "status", "isnew", "sync",
                    "movetype", "coverflag", "readtype"));
            insertCols = Collections.unmodifiableList(cols);
        }
        return insertCols;
    }

    /**
     * Inserts one record into the temporary snapshot table; fcreatetime is the database time.
     */
    public String getInsertSql() {
        Set<String> qtyCols = getColsByDataType(BizDataType.OCC, BizDataType.IN, BizDataType.INIT, BizDataType.OUT);
        Set<String> typed = getColsByDataType(BizDataType.COVER, BizDataType.PER);
        StringBuilder names = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (String col : getInsertCols()) {
            if (qtyCols.contains(col)) {
                names.append(parse2SnapName(colFieldMap.get(col)));
            } else if (typed.contains(col)) {
                names.append(colFieldMap.get(col));
            } else {
                names.append("updaterule".equals(col) ? "fupdateruleid" : "f" + col);
            }
            names.append(',');
            values.append("?,");
        }
        return "INSERT INTO " + getTmpSnapshotTb() + " (" + names + "fcreatetime) VALUES (" + values + "NOW())";
    }

    /**
     * Increment statements keyed on fkeycol, with the row columns bound to their placeholders.
     * Period tables: the record of the period gets init/in/out/bal, later records carry the closing
     * change in init and bal, and the records of the rest of that year get the year columns.
     */
    public Map<String, List<String>> getUpdateQtySql() {
        Map<String, List<String>> sqls = new LinkedHashMap<>(4);
        Set<String> cols = getColsByDataType(BizDataType.OCC, BizDataType.IN, BizDataType.INIT, BizDataType.OUT,
                BizDataType.BAL);
        if (!isPerBal()) {
            addIncSql(sqls, cols, new ArrayList<>(cols), " WHERE fkeycol=?", "keycol");
            return sqls;
        }
        String periodCol = getPeriodCol();
        String per = colFieldMap.get(periodCol);
        addIncSql(sqls, cols, new ArrayList<>(cols), " WHERE fkeycol=? AND " + per + "=?", "keycol", periodCol);
        List<String> later = new ArrayList<>();
        List<String> laterParams = new ArrayList<>();
        for (String init : getColsByDataType(BizDataType.INIT)) {
            later.add(init);
            later.add(init + "_bal");
            laterParams.add(init + "_bal");
            laterParams.add(init + "_bal");
        }
        addIncSql(sqls, later, laterParams, " WHERE fkeycol=? AND " + per + ">?", "keycol", periodCol);
        List<String> year = new ArrayList<>();
        List<String> yearParams = new ArrayList<>();
        for (String col : getColsByDataType(BizDataType.YEAR_IN, BizDataType.YEAR_OUT)) {
            year.add(col);
            yearParams.add(col.replaceAll("_year(in|out)$", "_$1"));
        }
        addIncSql(sqls, year, yearParams, " WHERE fkeycol=? AND " + per + ">=? AND " + per + "<?", "keycol", periodCol,
                "per_year_end");
        return sqls;
    }

    private void addIncSql(Map<String, List<String>> sqls, Collection<String> cols, List<String> params, String where,
            String... whereParams) {
        if (cols.isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder("UPDATE ").append(tb).append(" SET ");
        for (String col : cols) {
            String field = colFieldMap.get(col);
            sql.append(field).append('=').append(field).append("+?,");
        }
        sql.setLength(sql.length() - 1);
        params.addAll(Arrays.asList(whereParams));
        sqls.put(sql.append(where).toString(), params);
    }

    /**
     * One overwrite statement per cover column; on a period table it overwrites the record of the
     * row's period, as snapshot rows are summed per keycol and period.
     */
    public Map<String, List<String>> getUpdateCoverSqls() {
        Map<String, List<String>> sqls = new LinkedHashMap<>(4);
        for (String col : getCoverCols()) {
            if (isPerBal()) {
                sqls.put("UPDATE " + tb + " SET " + colFieldMap.get(col) + "=? WHERE fkeycol=? AND " + colFieldMap.get(getPeriodCol())
                        + "=?", Arrays.asList(col, "keycol", getPeriodCol()));
            } else {
                sqls.put("UPDATE " + tb + " SET " + colFieldMap.get(col) + "=? WHERE fkeycol=?", Arrays.asList(col, "keycol"));
            }
        }
        return sqls;
    }

    /**
     * The first placeholder is the modify time; empty when the table has no modify-time column.
     */
    public Map<String, List<String>> getUpdateModifyTimeSql() {
        if (modifyTimeCol == null) {
            return Collections.emptyMap();
        }
        return Collections.singletonMap("UPDATE " + tb + " SET " + colFieldMap.get(modifyTimeCol) + "=? WHERE fkeycol=?",
                Arrays.asList(modifyTimeCol, "keycol"));
    }

    /**
     * The quantity statements of getUpdateQtySql, the first of them (the keycol's record, on a period
     * table the record of the row's period) also setting the modify time and, except on rollback,
     * each cover column whose flag (parseCoverFlag) is 1.
     */
    public Map<String, List<String>> getUpdateSql(boolean isRollback) {
        Map<String, List<String>> qtySqls = getUpdateQtySql();
        String first = qtySqls.keySet().iterator().next();
        StringBuilder set = new StringBuilder();
        List<String> params = new ArrayList<>();
        if (modifyTimeCol != null) {
            set.append(colFieldMap.get(modifyTimeCol)).append("=?,");
            params.add(modifyTimeCol);
        }
        for (String col : isRollback ? Collections.<String>emptySet() : getCoverCols()) {
            String field = colFieldMap.get(col);
            set.append(field).append("=CASE WHEN ?=1 THEN ? ELSE ").append(field).append(" END,");
            params.add(parseCoverFlag(col));
            params.add(col);
        }
        params.addAll(qtySqls.remove(first));
        Map<String, List<String>> sqls = new LinkedHashMap<>(4);
        sqls.put(first.replace(" SET ", " SET " + set), params);
        sqls.putAll(qtySqls);
        return sqls;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BalanceTB && name.equals(((BalanceTB) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
