package kd.bos.bal.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Collector;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.bal.common.BalUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Read API for balance update plugins. Columns are named by the balance entity's properties
 * (keycol, qty, ...); balance rows are read through the ORM, the keys of an update and pending
 * quantities from the temporary snapshot table.
 */
public class BalQuery {

    private static final String BAL_FLAG = "bal_row_flag";

    /**
     * Adds the quantities of spData (same columns as balData) to the balance row of the same key.
     * Keys without a balance row are dropped; a null quantity counts as zero.
     */
    public static DataSet mergeSpQtys(DataSet balData, DataSet spData, String keyCol, List<String> balQtyCols) {
        String[] fields = balData.getRowMeta().getFieldNames();
        DataSet all = balData.addField("1", BAL_FLAG).union(spData.addField("0", BAL_FLAG));
        return all.groupBy(new String[] {keyCol}).reduceGroup(new MergeFunc(all.getRowMeta(), balQtyCols)).select(fields);
    }

    /**
     * Balance rows of the keys that the update (transaction) updateTime wrote, with keycol, the
     * given balance columns and the extra columns.
     */
    public static DataSet getBalUpdatedInfo(long updateTime, BalanceTB bal, List<String> balQtyCols, List<String> extraBalCols) {
        Set<String> cols = new LinkedHashSet<>();
        cols.add("keycol");
        cols.addAll(balQtyCols);
        cols.addAll(extraBalCols);
        return queryBal(bal, queryKeys(bal, updateTime), cols);
    }

    public static DataSet getBalUpdatedInfo4ReserveTrans(long updateTime, BalanceTB bal, List<String> extraBalCols) {
        return getBalUpdatedInfo(updateTime, bal, new ArrayList<>(bal.getOccCols()), extraBalCols);
    }

    /**
     * Balance rows of the keys written by txId, with the pending snapshot quantities that count
     * already (readable rows and the given shard transactions) added to their OCC columns. A
     * negative txId (no decrease generated) matches no key and gives an empty result.
     */
    public static DataSet getBalData4NegativeCheck(long txId, BalanceTB bal, Set<Long> shardTxs, String... selectCols) {
        Set<String> cols = new LinkedHashSet<>(Arrays.asList(selectCols));
        cols.add("keycol");
        Set<String> keys = queryKeys(bal, txId);
        DataSet balData = queryBal(bal, keys, cols);
        Set<String> occCols = bal.getOccCols();
        List<String> qtyCols = cols.stream().filter(occCols::contains).collect(Collectors.toList());
        if (bal.isPerBal() || qtyCols.isEmpty() || keys.isEmpty()) {
            return balData;
        }
        Map<String, String> colFieldMap = bal.getColFieldMap();
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT fkeycol keycol");
        for (String qtyCol : qtyCols) {
            sql.append(", " + BalUtil.buildColExpr(BalanceTB.parse2SnapName(colFieldMap.get(qtyCol)), qtyCol));
        }
        sql.append(" FROM " + bal.getTmpSnapshotTb() + " WHERE ").appendIn("fkeycol", keys.toArray());
        if (shardTxs != null && !shardTxs.isEmpty()) {
            sql.append(" AND (freadtype = '1' OR ").appendIn("fupdatetime", shardTxs.toArray()).append(")");
        } else {
            sql.append(" AND freadtype = '1'");
        }
        DataSet spData = DB.queryDataSet("BalQuery.getSpQtys", bal.getDbRoute(), sql);
        Set<String> spCols = new HashSet<>();
        spCols.add("keycol");
        qtyCols.forEach(col -> spCols.add(col.toLowerCase(Locale.ENGLISH)));
        String[] spSelect = Arrays.stream(balData.getRowMeta().getFieldNames())
                .map(f -> spCols.contains(f.toLowerCase(Locale.ENGLISH)) ? f : "null " + f).toArray(String[]::new);
        return mergeSpQtys(balData, spData.select(spSelect), "keycol", qtyCols);
    }

    private static Set<String> queryKeys(BalanceTB bal, long txId) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT DISTINCT fkeycol FROM " + bal.getTmpSnapshotTb() + " WHERE ").append("fupdatetime = ?", txId);
        Set<String> keys = new HashSet<>();
        try (DataSet datas = DB.queryDataSet("BalQuery.queryKeys", bal.getDbRoute(), sql)) {
            for (Row row : datas) {
                keys.add(row.getString("fkeycol"));
            }
        }
        return keys;
    }

    private static DataSet queryBal(BalanceTB bal, Set<String> keys, Set<String> cols) {
        return QueryServiceHelper.queryDataSet("BalQuery.queryBal", bal.getName(), String.join(",", cols),
                new QFilter("keycol", "in", keys).toArray(), null);
    }

    private static class MergeFunc extends ReduceGroupFunctionWithCollector {

        private final RowMeta rowMeta;
        private final int flagIdx;
        private final int[] qtyIdxs;

        MergeFunc(RowMeta rowMeta, List<String> qtyCols) {
            this.rowMeta = rowMeta;
            this.flagIdx = rowMeta.getFieldIndex(BAL_FLAG);
            this.qtyIdxs = qtyCols.stream().mapToInt(rowMeta::getFieldIndex).toArray();
        }

        @Override
        public void reduce(Iterator<Row> rows, Collector collector) {
            Object[] balRow = null;
            BigDecimal[] sums = new BigDecimal[qtyIdxs.length];
            Arrays.fill(sums, BigDecimal.ZERO);
            while (rows.hasNext()) {
                Object[] data = RowUtil.toArray(rows.next());
                for (int i = 0; i < qtyIdxs.length; i++) {
                    if (data[qtyIdxs[i]] != null) {
                        sums[i] = sums[i].add((BigDecimal) DataType.convertValue(DataType.BigDecimalType, data[qtyIdxs[i]]));
                    }
                }
                if ("1".equals(String.valueOf(data[flagIdx]))) {
                    balRow = data;
                }
            }
            if (balRow != null) {
                for (int i = 0; i < qtyIdxs.length; i++) {
                    balRow[qtyIdxs[i]] = sums[i];
                }
                collector.collect(balRow);
            }
        }

        @Override
        public RowMeta getResultRowMeta() {
            return rowMeta;
        }
    }
}
