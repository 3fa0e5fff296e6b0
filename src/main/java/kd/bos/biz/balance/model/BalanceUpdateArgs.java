/*
 * Carries the rule, context and update time of one update and offers query helpers for the rows
 * that update touched. updateTime is the shared key: every snapshot query filters fupdatetime on
 * it, so it must be set before any query runs, and rule must be set because each method reads its
 * BalanceTB for table names and the database route. queryUpdatedBal and the deprecated
 * getUpdatedBalData first collect fkeycol values from a snapshot table and then select the
 * matching rows of the main table. The deprecated path can also overlay snapshot quantities, using
 * getShardTxs, which reads ctx and thread-local state.
 */
package kd.bos.biz.balance.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bal.business.core.BalInnerUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.bal.common.TxInfo;
import kd.bos.bal.util.BalQuery;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang3.StringUtils;

/**
 * 结余更新参数
 */
@SdkPublic
public class BalanceUpdateArgs {

    private UpdateRule rule;
    private UpdateCtx ctx;

    private boolean generatedSpData = true;

    /**
     * When false, getBalData4NegativeCheck passes the negated update time as the transaction id.
     */
    private boolean generatedDecreaseQty = true;

    /**
     * Compared with fupdatetime in the snapshot tables and also used as the transaction id for the
     * negative check.
     */
    private long updateTime;

    public boolean isGeneratedDecreaseQty() {
        return generatedDecreaseQty;
    }

    public void setGeneratedDecreaseQty(boolean generatedDecreaseQty) {
        this.generatedDecreaseQty = generatedDecreaseQty;
    }


    public boolean isGeneratedSpData() {
        return generatedSpData;
    }

    public void setGeneratedSpData(boolean generatedSpData) {
        this.generatedSpData = generatedSpData;
    }

    public UpdateRule getRule() {
        return rule;
    }


    public void setRule(UpdateRule rule) {
        this.rule = rule;
    }

    public UpdateCtx getCtx() {
        return ctx;
    }

    public void setCtx(UpdateCtx ctx) {
        this.ctx = ctx;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    @Deprecated
    public DataSet getUpdatedBalData(String balTbCols) {
        return getUpdatedBalData(balTbCols, null, null);
    }


    /**
     * Takes its keys from the snapshot table (getSnapshotTb), not the temporary one. balTbCols and
     * balTbQF are appended as raw SQL text, so they must be written in the main table's column
     * names. The caller owns the returned DataSet and must close it.
     */
    public DataSet queryUpdatedBal(String balTbCols, String balTbQF, String balSpQf) {
        BalanceTB balanceTB = rule.getBalanceTB();
        SqlBuilder sql = new SqlBuilder();
        sql.append(" SELECT ").append(balTbCols).append(" FROM ");
        sql.append(balanceTB.getTb()).append(" WHERE ");

        Object[] keys = getKeys(balanceTB, balSpQf);
        // With no keys, the always-false 1!=1 returns an empty result that still has the requested
        // columns, instead of producing an empty IN list.
        if (keys.length == 0) {
            sql.append(" 1!=1 ");
        } else {
            sql.appendIn("fkeycol", keys);
        }

        if (StringUtils.isNotBlank(balTbQF)) {
            sql.append(" AND (").append(balTbQF).append(") ");
        }

        return DB.queryDataSet(BalanceUpdateArgs.class.getName(), balanceTB.getDbRoute(), sql);
    }

    /**
     * Reads keys from the temporary snapshot table for this update time, and the try block closes
     * the DataSet once the keys are copied into the set.
     */
    private Set<Object> getKeycolInFs(BalanceTB balanceTB, String balSpQf) {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ").append("fkeycol");
        sql.append(" FROM ").append(balanceTB.getTmpSnapshotTb());
        sql.append(" WHERE ").append("fupdatetime").append(" = ").append(getUpdateTime());
        if (StringUtils.isNotBlank(balSpQf)) {
            sql.append(" AND (").append(balSpQf).append(") ");
        }

        try (DataSet datas = DB.queryDataSet("getKeycolIn", balanceTB.getDbRoute(), sql.toString())) {
            Set<Object> keys = new HashSet<>(256);
            for (Row row : datas) {
                keys.add(row.getString("fkeycol"));
            }
            return keys;
        }

    }



    /**
     * 查询快照表中对应关键字的数量, 并合并到结余数据中
     */
    private DataSet unionSpData(BalanceTB balanceTB, Object[] keycolInFs, List<String> qtyCols, DataSet balData,
            Set<Long> shardTxs) {
        // The snapshot columns are aliased to the main-table names, so the rows line up with
        // balData for the merge.
        Set<String> spCols = new HashSet<>(8);
        spCols.add("fkeycol");

        SqlBuilder sql = new SqlBuilder();
        sql.append(" SELECT ").append("fkeycol");
        Map<String, String> colFieldMap = balanceTB.getColFieldMap();

        List<String> balQtyCols = new ArrayList<>(qtyCols.size());
        for (String qtyCol : qtyCols) {
            // Each entry in qtyCols is a colFieldMap key; its value is the name used in balTbCols,
            // and parse2SnapName maps that value to the snapshot column.
            String spQtyCol = BalanceTB.parse2SnapName(colFieldMap.get(qtyCol));
            sql.append(",").append(spQtyCol).append(" AS ").append(colFieldMap.get(qtyCol));

            spCols.add(colFieldMap.get(qtyCol));

            balQtyCols.add(colFieldMap.get(qtyCol));
        }

        sql.append(" FROM ").append(balanceTB.getTmpSnapshotTb()).append(" WHERE ");
        // A null or empty key array produces no snapshot rows, and balData is then merged with an
        // empty set.
        if (keycolInFs == null || keycolInFs.length == 0) {
            sql.append(" 1!=1 ");
        } else {
            sql.appendIn("fkeycol", keycolInFs);
        }

        // Rows with freadtype '1' are always read; when shard transactions exist, rows whose
        // fupdatetime is one of those ids are read as well.
        if (shardTxs != null && !shardTxs.isEmpty()) {
            sql.append(" AND (").append("freadtype").append("='1' OR ");
            sql.append("fupdatetime").append(QFUtil.getIdsFilter(shardTxs)).append(") ");
        } else {
            sql.append(" AND ").append("freadtype").append("='1' ");
        }

        DataSet spData = DB.queryDataSet("unionSpData", balanceTB.getDbRoute(), sql);

        return mergeSpQtys(balData, spData, spCols, balQtyCols);
    }


    /**
     * Projects spData onto balData's exact field list and fills the columns that the snapshot
     * lacks with null, so both sets share one row layout before BalQuery.mergeSpQtys combines them
     * by fkeycol. Example: fields [fkeycol, fmat, fqty] with spCols {fkeycol, fqty} select
     * "fkeycol", "null fmat", "fqty".
     */
    private DataSet mergeSpQtys(DataSet balData, DataSet spData, Set<String> spCols, List<String> balQtyCols) {
        RowMeta rowMeta = balData.getRowMeta();
        String[] fieldNames = rowMeta.getFieldNames();

        String[] spDataCols = new String[fieldNames.length];
        for (int i = 0; i < spDataCols.length; i++) {
            spDataCols[i] = spCols.contains(fieldNames[i]) ? fieldNames[i] : ("null " + fieldNames[i]);
        }

        spData = spData.select(spDataCols);

        return BalQuery.mergeSpQtys(balData, spData, "fkeycol", balQtyCols);
    }

    /**
     * 返回字段名与列名的映射
     */
    private Map<String, String> parseCols(BalanceTB balanceTB, String balTbCols) {
        // Inverts colFieldMap so that a name from balTbCols leads back to its key; if two keys
        // share a value, only one of them survives.
        Map<String, String> colFieldMap = balanceTB.getColFieldMap();

        Map<String, String> colMap = new HashMap<>(colFieldMap.size());
        for (Map.Entry<String, String> entry : colFieldMap.entrySet()) {
            colMap.put(entry.getValue(), entry.getKey());
        }

        return colMap;
    }

    /**
     * Keeps only the columns whose colFieldMap key is in getOccCols. Each comma-separated entry is
     * trimmed and lower-cased before lookup, e.g. " FQTY" becomes "fqty"; an entry with an alias
     * or an expression finds no key and is skipped.
     */
    private List<String> parseQtyCol(BalanceTB balanceTB, String balTbCols) {
        Map<String, String> parseCols = parseCols(balanceTB, balTbCols);

        List<String> qtyCols = new ArrayList<>(5);

        Set<String> occCols = balanceTB.getOccCols();

        String[] cols = balTbCols.split(",");
        for (String col : cols) {
            col = col.trim().toLowerCase(Locale.ENGLISH);
            if (occCols.contains(parseCols.get(col))) {
                qtyCols.add(parseCols.get(col));
            }
        }

        return qtyCols;
    }

    /**
     * Reads keys from the temporary snapshot table. It returns the raw rows when the table is
     * per-balance or when no occupied quantity column was selected; otherwise it merges in the
     * snapshot quantities.
     */
    @Deprecated
    public DataSet getUpdatedBalData(String balTbCols, String balTbQF, String balSpQf) {
        BalanceTB balanceTB = rule.getBalanceTB();

        Object[] keyColFs = getKeycolInFs(balanceTB, balSpQf).toArray();

        SqlBuilder sql = new SqlBuilder();
        sql.append(" SELECT ").append(balTbCols).append(" FROM ");
        sql.append(balanceTB.getTb()).append(" WHERE ");

        if (keyColFs.length == 0) {
            sql.append(" 1!=1 ");
        } else {
            sql.appendIn("fkeycol", keyColFs);
        }

        if (StringUtils.isNotBlank(balTbQF)) {
            sql.append(" AND (").append(balTbQF).append(") ");
        }

        DataSet balData = DB.queryDataSet(BalanceUpdateArgs.class.getName(), balanceTB.getDbRoute(), sql);

        if (balanceTB.isPerBal()) {
            return balData;
        }

        List<String> qtyCols = parseQtyCol(balanceTB, balTbCols);
        if (qtyCols.isEmpty()) {
            return balData;
        }

        return unionSpData(balanceTB, keyColFs, qtyCols, balData, getShardTxs());
    }

    /**
     * Row values are kept as returned by row.get, and the set removes duplicate keys before the
     * array is built.
     */
    private Object[] getKeys(BalanceTB balanceTB, String balSpQf) {
        SqlBuilder sql = new SqlBuilder();
        sql.append(" SELECT ").append("fkeycol").append(" FROM ");
        sql.append(balanceTB.getSnapshotTb());

        sql.append(createSnapQf(balSpQf));

        Set<Object> keys = new HashSet<>(256);
        try (DataSet rows = DB.queryDataSet("BalanceUpdateArgs.getKeys", balanceTB.getDbRoute(), sql)) {
            for (Row row : rows) {
                keys.add(row.get("fkeycol"));
            }
        }
        return keys.toArray();
    }

    /**
     * 查询本次更新的快照数据
     */
    public DataSet getUpdatedSnapData(String snapCols, String balSpQf) {
        BalanceTB tb = rule.getBalanceTB();

        StringBuilder sql = new StringBuilder();

        sql.append(" SELECT ").append(snapCols).append(" FROM ").append(tb.getTmpSnapshotTb());
        sql.append(createSnapQf(balSpQf));

        return DB.queryDataSet(BalanceUpdateArgs.class.getName(), tb.getDbRoute(), sql.toString());
    }

    /**
     * Always starts with the update-time condition. Example: updateTime 1001 and balSpQf "fx=1"
     * give " WHERE fupdatetime = 1001 AND (fx=1) ".
     */
    private String createSnapQf(String balSpQf) {
        StringBuilder where = new StringBuilder();
        where.append(" WHERE ").append("fupdatetime").append(" = ").append(getUpdateTime());

        if (StringUtils.isNotBlank(balSpQf)) {
            where.append(" AND (").append(balSpQf).append(") ");
        }
        return where.toString();
    }

    /**
     * 查询本次更新的快照数据, 限定在给定的关键字内
     */
    public DataSet getUpdatedSnapData(String[] snapFixedCols, String[] balQtyCols, String[] keyCols) {
        BalanceTB tb = rule.getBalanceTB();

        StringBuilder sql = new StringBuilder();

        Set<String> selectCols = buildSelectCols(snapFixedCols, balQtyCols, tb);

        sql.append(" SELECT ").append(StringUtils.join(selectCols, ","));
        sql.append(" FROM ").append(tb.getTmpSnapshotTb());

        // 关键字以字符串拼入 SQL, 单引号需转义
        String[] quotedKeys = keyCols == null ? null : new String[keyCols.length];
        if (keyCols != null) {
            for (int i = 0; i < keyCols.length; i++) {
                quotedKeys[i] = StringUtils.replace(keyCols[i], "'", "''");
            }
        }
        String keyColFs = "fkeycol IN " + "('" + StringUtils.join(quotedKeys, "','") + "') ";
        sql.append(createSnapQf(keyColFs));

        return DB.queryDataSet(BalanceUpdateArgs.class.getName(), tb.getDbRoute(), sql.toString());
    }


    /**
     * 获取本次变更的业务表中的关键字和结余字段
     *
     * @param balQtyCols   结余字段
     * @param extraBalCols 除了结余字段与主键外的其他字段
     * @return
     */
    public DataSet getBalUpdatedDataWithBalCol(List<String> balQtyCols, List<String> extraBalCols) {
        return BalQuery.getBalUpdatedInfo(getUpdateTime(), rule.getBalanceTB(), balQtyCols, extraBalCols);
    }

    /**
     * 获取本次变更的业务表中的关键字和结余字段, 用于预留转移
     *
     * @param extraBalCols 除结余字段之外的其他字段
     * @return
     */
    public DataSet getBalUpdatedInfo4ReserveTrans(List<String> extraBalCols) {
        return BalQuery.getBalUpdatedInfo4ReserveTrans(getUpdateTime(), rule.getBalanceTB(), extraBalCols);
    }

    /**
     * The HashSet removes duplicate entries but does not keep their order, so the selected column
     * order is arbitrary. Each quantity column is written as "snapName alias" without AS, and the
     * alias is the balQtyCol value itself.
     */
    private Set<String> buildSelectCols(String[] snapFixedCols, String[] balQtyCols, BalanceTB tb) {
        Set<String> cols = new HashSet<>(32);
        cols.add("fkeycol");

        if (snapFixedCols != null) {
            for (String snapFixedCol : snapFixedCols) {
                cols.add(snapFixedCol);
            }
        }

        if (balQtyCols != null) {
            Map<String, String> colFieldMap = tb.getColFieldMap();
            for (String balQtyCol : balQtyCols) {
                cols.add(BalanceTB.parse2SnapName(colFieldMap.get(balQtyCol)) + " " + balQtyCol);
            }
        }

        return cols;
    }

    public DataSet getBalData4NegativeCheck(String... selectCols) {
        // Example: updateTime 1001 is passed as 1001, or as -1001 when generatedDecreaseQty is
        // false.
        long txId = generatedDecreaseQty ? getUpdateTime() : getUpdateTime() * -1L;
        return BalQuery.getBalData4NegativeCheck(txId, rule.getBalanceTB(), getShardTxs(), selectCols);
    }

    /**
     * Collects the ids of transactions in ctx that are not synchronous, have status 2 and carry
     * the same balance number as rule; BalInnerUtil then adds ids from thread-local state. ctx and
     * rule must both be set.
     */
    private Set<Long> getShardTxs() {
        Map<Long, TxInfo> txInfo = ctx.getTxInfo();
        Set<Long> txs = new HashSet<>(txInfo.size());

        String balName = rule.getBalanceNo();
        for (TxInfo info : txInfo.values()) {
            if (!info.isSync() && 2 == info.getStatus() && balName.equals(info.getRule().getBalanceNo())) {
                txs.add(info.getTxid());
            }
        }

        BalInnerUtil.collectTxFromThreadLocal(balName, txs);

        return txs;
    }

    /**
     * Returns an ORM filter on the "keycol" property, whose subquery lists the temporary snapshot
     * keys for this update time; the subquery runs only when the filter is used in a query.
     */
    public QFilter getUpdatingBalFs() {
        StringBuilder sql = new StringBuilder();
        sql.append(" ( SELECT ").append("fkeycol").append(" FROM ");
        sql.append(rule.getBalanceTB().getTmpSnapshotTb()).append(" WHERE ");
        sql.append("fupdatetime").append('=').append(getUpdateTime()).append(") ");

        return QFilter.sqlExpress("keycol", "in", sql.toString());
    }
}
