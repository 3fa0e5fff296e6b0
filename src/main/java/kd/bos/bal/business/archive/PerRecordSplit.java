/*
 * Splits balance records whose period range spans a target period into two records, one ending at
 * the target and one starting at it. doSplitTask selects ids in an id range whose end period is
 * 999999 and batches them. Each batch is mapped to key columns, and doSplitByKeycols finds every
 * record of those keys that straddles the target. buildNewRecord copies each such record into an
 * old and a new record, resets the new record's opening quantities and year totals, gives both
 * fresh ids and replaces the originals in one transaction. An instance holds the table, target
 * period and column names and is reused across batches.
 */
package kd.bos.bal.business.archive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.business.core.BalInnerUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单向链任务拆分工具类
 */
public class PerRecordSplit {

    private final BalanceTB bal;

    private final int targetPeriod;

    /**
     * Columns typed YEAR_IN or YEAR_OUT; handleYearCols recomputes them for the new half of each
     * split.
     */
    private final Set<String> yearCols;

    private final String periodCol;

    private final String endPeriodCol;

    private final String modifyTimeCol;

    private int batchSize = 200;

    /**
     * Fixed at construction and passed to checkStopTask after every batch, so the same start time
     * is checked for the whole task.
     */
    private final Date nowTime = new Date();

    PerRecordSplit(final BalanceTB bal, final int targetPeriod) {
        this.bal = bal;
        this.targetPeriod = targetPeriod;
        this.periodCol = bal.getPeriodCol();
        this.endPeriodCol = bal.getEndPeriodCol();
        this.modifyTimeCol = bal.getModifyTimeCol();
        yearCols = bal.getColsByDataType(BizDataType.YEAR_IN, BizDataType.YEAR_OUT);
    }

    /**
     * 根据拆分规则参数拆分
     * 
     * @param balIds 执行任务的balIds
     */
    void doSplitByIds(final Collection<?> balIds) {
        List<String> keycols = getKeycols(bal, balIds);
        doSplitByKeycols(keycols);
        // Runs after buildNewRecord has already committed this batch in its own transaction.
        BalInnerUtil.checkStopTask(nowTime, 30);
    }

    /**
     * Returns the last id of the last batch handled, or 0 when no row in [from, to) has end period
     * 999999. For example, 450 matching ids give batches of 200, 200 and 50, and the result is the
     * largest of the final 50. Ordering by id makes that the largest id processed.
     */
    public long doSplitTask(final long from, final long to) {
        QFilter fs = new QFilter("id", ">=", from)
                .and(new QFilter("id", "<", to))
                .and(new QFilter(endPeriodCol, "=", 999999));
        List<Long> ids = new ArrayList<>(8);
        try (DataSet data = QueryServiceHelper
                .queryDataSet("doSplitTask", bal.getName(), "id", fs.toArray(), null).orderBy(new String[] { "id ASC" })) {
            int idx = data.getRowMeta().getFieldIndex("id");
            for (Row row : data) {
                ids.add(row.getLong(idx));
            }
        }
        List<Long> batchIds = new ArrayList<>(batchSize);
        long lastId = 0;
        for (Long id : ids) {
            batchIds.add(id);
            if (batchIds.size() >= batchSize) {
                doSplitByIds(batchIds);
                lastId = batchIds.get(batchIds.size() - 1);
                batchIds.clear();
            }
        }
        // Leftover ids fewer than batchSize still form one final batch.
        if (!batchIds.isEmpty()) {
            doSplitByIds(batchIds);
            lastId = batchIds.get(batchIds.size() - 1);
        }
        return lastId;
    }

    /**
     * Only ids whose record still has end period 999999 contribute a keycol.
     */
    private List<String> getKeycols(final BalanceTB bal, final Collection<?> balIds) {
        List<String> keycols = new ArrayList<>(balIds.size());
        QFilter fs = new QFilter("id", "in", balIds)
                .and(new QFilter(endPeriodCol, "=", 999999));
        try (DataSet data = QueryServiceHelper.queryDataSet("getKeycols", bal.getName(), "keycol", fs.toArray(), null)) {
            for (Row row : data) {
                keycols.add(row.getString("keycol"));
            }
        }
        return keycols;
    }

    /**
     * Loads every record of the given keys with period <= target < endPeriod. A key that already
     * has a record starting exactly at the target is dropped from keyset, and when every key is
     * dropped nothing is split. Records that start before the target and end after it are
     * collected for splitting; with target 202306, 202301..202312 is picked but 202306..202312 is
     * not.
     */
    void doSplitByKeycols(final List<String> keycols) {
        Set<String> keyset = new HashSet<>(keycols);
        QFilter fs = new QFilter(periodCol, "<=", targetPeriod)
                .and(endPeriodCol, ">", targetPeriod)
                .and("keycol", "in", keycols);
        String cols = "id,keycol," + periodCol + "," + endPeriodCol;
        DynamicObjectCollection datas = QueryServiceHelper.query(bal.getName(), cols, fs.toArray());
        List<Object> ids4Split = new ArrayList<>(8);
        for (DynamicObject data : datas) {
            int period = data.getInt(periodCol);
            int endPeriod = data.getInt(endPeriodCol);
            if (period == targetPeriod) {
                // 开始期间等于拆分期间目标值不处理
                keyset.remove(data.getString("keycol"));
            } else if (period < targetPeriod && endPeriod > targetPeriod) {
                // 开始期间小于拆分期间且结束期间大于拆分期间，进入拆分流程
                ids4Split.add(data.get("id"));
            }
        }
        if (keyset.isEmpty()) {
            return;
        }
        buildNewRecord(ids4Split);
    }

    /**
     * Empty input returns before any query or transaction.
     */
    private void buildNewRecord(final List<Object> ids) {
        if (ids.isEmpty()) {
            return;
        }
        final Date now = new Date();
        Set<String> cols = bal.getAllTypeCols();
        // key对象列也需查询
        cols.add("id");
        cols.add("keycol");
        QFilter fs = new QFilter("id", "in", ids);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(bal.getName());
        List<DynamicObject> oldRecords = new ArrayList<>(ids.size());
        List<DynamicObject> newRecords = new ArrayList<>(ids.size());
        try (DataSet datas = QueryServiceHelper.queryDataSet("buildNewRecord", bal.getName(), String.join(",", cols),
                fs.toArray(), null)) {
            Set<String> initQtyCols = bal.getColsByDataType(BizDataType.INIT);
            for (Row data : datas) {
                int period = data.getInteger(periodCol);
                int endperiod = data.getInteger(endPeriodCol);
                DynamicObject oldRecord = BusinessDataServiceHelper.newDynamicObject(bal.getName());
                DynamicObject newRecord = BusinessDataServiceHelper.newDynamicObject(bal.getName());
                for (String col : cols) {
                    oldRecord.set(col, data.get(col));
                    newRecord.set(col, data.get(col));
                }
                oldRecords.add(oldRecord);
                newRecords.add(newRecord);

                // With target 202306 and a row 202301..202312, the old record becomes
                // 202301..202306 and the new one 202306..202312, both stamped with the same modify
                // time.
                oldRecord.set(modifyTimeCol, now);
                oldRecord.set(periodCol, period);
                oldRecord.set(endPeriodCol, targetPeriod);
                newRecord.set(modifyTimeCol, now);
                newRecord.set(periodCol, targetPeriod);
                newRecord.set(endPeriodCol, endperiod);
                // For each INIT column, the new record opens with the old closing value from the
                // _bal column and zero in and out, so its balance equals its opening amount.
                for (String qtyCol : initQtyCols) {
                    Object qty = data.get(qtyCol + "_bal");
                    newRecord.set(qtyCol, qty);
                    newRecord.set(qtyCol + "_in", BigDecimal.ZERO);
                    newRecord.set(qtyCol + "_out", BigDecimal.ZERO);
                    newRecord.set(qtyCol + "_bal", qty);
                }
            }
        }
        // 优化年度累计数据查询, 提前批量查询
        handleYearCols(oldRecords, newRecords);

        // Both halves get new global ids, so the rows deleted below are replaced rather than
        // updated. oldRecords and newRecords have the same length and index order.
        long[] newIds = DB.genGlobalLongIds(oldRecords.size());
        for (int i = 0; i < newIds.length; i++) {
            oldRecords.get(i).set("id", newIds[i]);
        }
        newIds = DB.genGlobalLongIds(newRecords.size());
        for (int i = 0; i < newIds.length; i++) {
            newRecords.get(i).set("id", newIds[i]);
        }

        // The delete and both saves share one new transaction. Any exception marks it for rollback
        // and is rethrown, so the originals are removed only together with saving both halves.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DeleteServiceHelper.delete(dataEntityType, ids.toArray());
                SaveServiceHelper.save(oldRecords.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(newRecords.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * oldRecords and newRecords must be index-aligned pairs. When the old start and the target
     * fall in the same year, the copied year totals stay. Otherwise the new record is zeroed if
     * the target and its end period also differ in year, or queued for a database lookup. For
     * example, with start 202211 and target 202303, end 202405 zeroes the totals and end 202312
     * triggers a lookup.
     */
    private void handleYearCols(final List<DynamicObject> oldRecords, final List<DynamicObject> newRecords) {
        if (yearCols.isEmpty()) {
            return;
        }
        // 基于两条新数据来判断旧数据历史累计回写新数据
        List<DynamicObject> resultData = new ArrayList<>(8);
        int len = newRecords.size();
        for (int i = 0; i < len; i++) {
            DynamicObject oldRecord = oldRecords.get(i);
            DynamicObject newRecord = newRecords.get(i);
            int oldPeriod = oldRecord.getInt(periodCol);
            if (isNotSameYear(oldPeriod, targetPeriod)) {
                int newEndPeriod = newRecord.getInt(endPeriodCol);
                if (isNotSameYear(targetPeriod, newEndPeriod)) {
                    // 结束期间期初和期间都跨年, 本年累计为0
                    for (String yearCol : yearCols) {
                        newRecord.set(yearCol, BigDecimal.ZERO);
                    }
                } else {
                    // 结束期间期初跨年, 且期初和期间没有跨年, 需要重新查询历史
                    resultData.add(newRecord);
                }
            }
        }
        if (resultData.isEmpty()) {
            return;
        }
        handleYearColsFromDB(resultData);
    }

    /**
     * Fetches records of the same keys whose start period equals a queued record's end period,
     * matching on keycol joined with the period, and copies their year columns in, less that
     * period's own in and out. A missing match sets all year columns to zero.
     */
    private void handleYearColsFromDB(final List<DynamicObject> resultData) {
        List<String> keycols = new ArrayList<>(resultData.size());
        Set<Integer> periods = new HashSet<>(8);
        for (DynamicObject data : resultData) {
            keycols.add(data.getString("keycol"));
            periods.add(data.getInt(endPeriodCol));
        }
        QFilter fs = new QFilter("keycol", "in", keycols);
        fs.and(periodCol, "in", periods);
        String cols = String.join(",", yearCols);
        for (String yearCol : yearCols) {
            cols = cols + "," + movementCol(yearCol);
        }
        cols = cols + ",keycol";
        cols = cols + "," + periodCol;
        DynamicObjectCollection balRecords = QueryServiceHelper.query(bal.getName(), cols, fs.toArray());
        Map<String, DynamicObject> balRecordMap = new HashMap<>(resultData.size());
        for (DynamicObject record : balRecords) {
            balRecordMap.put(record.getString("keycol") + record.getInt(periodCol), record);
        }
        for (DynamicObject data : resultData) {
            String key = data.getString("keycol") + data.getInt(endPeriodCol);
            DynamicObject dataFromDB = balRecordMap.get(key);
            if (dataFromDB == null) {
                for (String yearCol : yearCols) {
                    data.set(yearCol, BigDecimal.ZERO);
                }
            } else {
                for (String yearCol : yearCols) {
                    data.set(yearCol, dataFromDB.getBigDecimal(yearCol).subtract(dataFromDB.getBigDecimal(movementCol(yearCol))));
                }
            }
        }
    }

    /**
     * The period column a year column sums, qty_in for qty_yearin: that record's year totals include its own period.
     */
    private static String movementCol(String yearCol) {
        return yearCol.replaceFirst("_year(in|out)$", "_$1");
    }

    /**
     * Compares the values with the last two digits dropped; 202312 and 202401 give 2023 and 2024
     * and so differ.
     */
    private boolean isNotSameYear(final int periodValue, final int otherPeriodValue) {
        return periodValue / 100 != otherPeriodValue / 100;
    }
}
