/*
 * Moves rows of one bill-id range (fromId, toId] out of the temp table aqTb into the table asTb,
 * and deletes the rows that grouping marks for deletion. The task is built with the constructor,
 * then setTb, setBatch and setParentTraceId, and only then run through call. moveAqDataByRange
 * streams the grouped rows and flushes two buffers. Delete IDs go to delTempAsyncInfoInNewTx, and
 * rows to move go to moveAqData, which drops any (bill, rule) pair already in asTb before
 * doMoveAqData copies and deletes the rest in one new transaction. call returns the counters as
 * {dataSize, moveSize, moveCount, delSize, delCount}.
 */
package kd.bos.bal.business.consumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据迁移线程
 */
@SuppressWarnings("AlibabaClassNamingShouldBeCamel")
class MoveAqDataTask implements Callable<int[]> {

    //需要迁移的表名
    private String asTb;
    /**
     * Source temp table: it is read, copied from and deleted from by this task.
     */
    private String aqTb;
    private final String balName;
    private final String appId;
    /**
     * Route used for every query and statement, so both tables must be reachable through it.
     */
    private DBRoute occDb;
    /**
     * The ID buffer is flushed once it reaches this size. One row can add several IDs, so a flush
     * may exceed it.
     */
    private int delBatch;
    /**
     * Row buffer size that triggers moveAqData.
     */
    private int moveBatch;
    //单线程处理的数据范围，区间范围为 (fromId, toId]
    private final long fromId;
    private final long toId;

    /**
     * Only written to the start log, so the work can be related to the task that split the ranges.
     */
    private String parentTraceId;

    //不考虑并发统计的变量，避免产生并发的性能要求
    private int moveCount;//T表插入成功次数
    private int delCount;//临时表删除成功次数
    private int dataSize;//临时表数据笔数
    private int delSize;//临时表删除成功条数
    private int moveSize;//成功迁移到T表的条数

    MoveAqDataTask(String balName, String appId, long fromBillId, long toBillId) {
        this.fromId = fromBillId;
        this.toId = toBillId;
        this.balName = balName;
        this.appId = appId;
    }

    public MoveAqDataTask setTb(String aqTb, String asTb, DBRoute occDb) {
        this.asTb = asTb;
        this.aqTb = aqTb;
        this.occDb = occDb;
        return this;
    }

    public MoveAqDataTask setBatch(int moveBatch, int delBatch) {
        this.delBatch = delBatch;
        this.moveBatch = moveBatch;
        return this;
    }

    public MoveAqDataTask setParentTraceId(String parentTraceId) {
        this.parentTraceId = parentTraceId;
        return this;
    }

    @Override
    public int[] call() {
        // Runs moveAqDataByRange and then reports the counters it accumulated, in the fixed order
        // PublishAqDataTask.mergeCount sums.
        BalLogUtil.info("MoveAqDataTask.call started, parentTraceId = {}, appId = {}, balName = {}, fromId = {}, toId = {}",
                parentTraceId, appId, balName, fromId, toId);
        moveAqDataByRange();
        return new int[]{this.dataSize, this.moveSize, moveCount, delSize, delCount};
    }

    /**
     * 根据指定的连续范围处理
     */
    private void moveAqDataByRange() {
        // The bounds are numbers concatenated into the SQL. The range is open at fromId and closed
        // at toId, so adjacent ranges such as (0,500] and (500,900] never share a bill id.
        String sql = " SELECT FID,FBILLID,FRULEID FROM " + aqTb + " WHERE FBILLID > " + fromId + " AND FBILLID <= " + toId;
        DataSet datas = null;
        try {
            datas = DB.queryDataSet("MoveAqDataTask.moveAqData", occDb, sql);
            datas = datas.addFields(new String[]{"''"}, new String[]{"ids_del"});//ids_del 在分组归并时填入待删除的ID
            RowMeta rowMeta = datas.getRowMeta();
            // Indexes are read from the metadata taken before groupBy, because the reduce step is
            // given the same rowMeta and keeps that layout.
            IdxInfo idxInfo = buildIdxInfo(rowMeta);
            datas = datas.groupBy(new String[]{"FBILLID", "FRULEID"})
                    .reduceGroup(new AsyncTxMsgReduceGroup(rowMeta, idxInfo));
            List<Long> billIds = new ArrayList<>(16);
            List<String> ruleIds = new ArrayList<>(16);
            List<Long> ids = new ArrayList<>(16);
            List<Long> idsDel = new LinkedList<>();

            int count = 0;
            for (Row row : datas) {
                count++;
                ids.add(row.getLong(idxInfo.idIdx));
                billIds.add(row.getLong(idxInfo.billIdIdx));
                ruleIds.add(row.getString(idxInfo.ruleIdIdx));

                // IDs from the group's ids_del are buffered apart from the row's own FID, which
                // goes to the move buffer instead.
                parseLongIds(idsDel, row.getString(idxInfo.idsDelIdx));
                if (idsDel.size() >= delBatch) {
                    delTempAsyncInfoInNewTx(idsDel);
                    idsDel.clear();
                }
                if (ids.size() >= moveBatch) {
                    moveAqData(ids, billIds, ruleIds);
                    ids.clear();
                    billIds.clear();
                    ruleIds.clear();
                }
            }
            // dataSize counts grouped rows, not the raw temp-table rows read by the query.
            this.dataSize += count;

            // Flushes the leftovers below the thresholds. Deletes run before the final move,
            // matching the order used inside the loop.
            if (!idsDel.isEmpty()) {
                delTempAsyncInfoInNewTx(idsDel);
            }
            if (!ids.isEmpty()) {
                moveAqData(ids, billIds, ruleIds);
            }
        } finally {
            if (datas != null) {
                datas.close();
            }
        }
        BalLogUtil.info("MoveAqDataTask.moveAqData end, dataSize = {}, delSize = {}, moveSize = {}, delCount = {}, moveCount = {}",
                dataSize, delSize, moveSize, delCount, moveCount);
    }

    /**
     * Only rows whose (bill, rule) pair is not yet in asTb are passed on. For example, with ids
     * [7,8], bills [10,11] and rules [r1,r1], where asTb holds 10_r1, only id 8 is moved. Skipped
     * rows stay in aqTb.
     */
    private void moveAqData(List<Long> ids, List<Long> billIds, List<String> ruleIds) {
        String sql = "SELECT FBILLID,FRULEID FROM " + asTb +
                " WHERE FBILLID " + QFUtil.getIdsFilter(new HashSet<>(billIds)) +
                " AND FRULEID " + QFUtil.getIdsFilter(new HashSet<>(ruleIds), true);
        Set<String> billRules = new HashSet<>(8);
        try (DataSet dataSet = DB.queryDataSet("MoveAqDataTask.moveAqData", occDb, sql)) {
            RowMeta rowMeta = dataSet.getRowMeta();
            int billIdIdx = rowMeta.getFieldIndex("FBILLID");
            int ruleIdx = rowMeta.getFieldIndex("FRULEID");
            for (Row row : dataSet) {
                // The key is the bill ID and the rule ID joined by "_". It must match the key built
                // in the loop below.
                billRules.add(row.getLong(billIdIdx) + "_" + row.getString(ruleIdx));
            }
        }
        // The three lists are parallel, so index i refers to one grouped row in each.
        List<Long> resultIds = new ArrayList<>(ids.size());
        for (int i = 0, len = ids.size(); i < len; i++) {
            if (!billRules.contains(billIds.get(i) + "_" + ruleIds.get(i))) {
                resultIds.add(ids.get(i));
            }
        }
        doMoveAqData(resultIds);
    }


    /**
     * Copy and delete share one new transaction, so a row is either in asTb and gone from aqTb, or
     * still only in aqTb.
     */
    private void doMoveAqData(List<Long> resultIds) {
        if (!resultIds.isEmpty()) {
            String fs = QFUtil.getIdsFilter(resultIds);
            String cols = "FID,FBILLID,FRULEID,FBAL,FBILLENTITY,FOP,FDB,FXDBFLAG,FCREATERID,FCREATETIME";
            String insertSql = "INSERT INTO " + this.asTb + "(" + cols + ") SELECT " + cols + " FROM " + this.aqTb + " WHERE FID " + fs;
            String delSql = "DELETE FROM " + this.aqTb + " WHERE FID " + fs;
            // moveSize is added before the transaction, so it counts rows attempted, including
            // those of a rolled-back batch.
            this.moveSize += resultIds.size();
            try (TXHandle tx = TX.requiresNew("moveAqData")) {
                try {
                    DB.execute(occDb, insertSql);
                    DB.execute(occDb, delSql);
                    moveCount++;
                } catch (Exception ex) {
                    // A failed move is rolled back and only logged, so the remaining batches of
                    // the range still run.
                    tx.markRollback();
                    BalLogUtil.error("MoveAqDataTask.doMoveAqData error : resultIds.size = " + resultIds.size(), ex);
                }
            }
        }
    }

    /**
     * Deletes by FID in one batch statement inside its own transaction, separate from any move.
     */
    private void delTempAsyncInfoInNewTx(List<Long> idsDel) {
        if (!idsDel.isEmpty()) {
            String sql = "DELETE FROM " + this.aqTb + " WHERE FID = ?";
            List<Object[]> params = new ArrayList<>(idsDel.size());
            for (Long id : idsDel) {
                params.add(new Object[]{id});
            }
            this.delSize += idsDel.size();
            try (TXHandle tx = TX.requiresNew("delTempAsyncInfoInNewTx")) {
                try {
                    DB.executeBatch(occDb, sql, params);
                    delCount++;
                } catch (Exception ex) {
                    // Unlike a move failure, a delete failure is rethrown after rollback, which
                    // ends the whole task.
                    tx.markRollback();
                    throw ex;
                }
            }
        }
    }

    /**
     * Appends each comma-separated value to ids. A null or blank string adds nothing, "101,102"
     * adds 101 and 102, and a non-numeric token throws NumberFormatException.
     */
    private void parseLongIds(List<Long> ids, String idsStr) {
        if (StringUtils.isNotBlank(idsStr)) {
            String[] idStrs = idsStr.split(",");
            for (String idStr : idStrs) {
                ids.add(Long.valueOf(idStr));
            }
        }
    }

    private IdxInfo buildIdxInfo(RowMeta rowMeta) {
        IdxInfo idxInfo = new IdxInfo();
        idxInfo.idIdx = rowMeta.getFieldIndex("FID");
        idxInfo.billIdIdx = rowMeta.getFieldIndex("FBILLID");
        idxInfo.ruleIdIdx = rowMeta.getFieldIndex("FRULEID");
        idxInfo.idsDelIdx = rowMeta.getFieldIndex("ids_del");
        return idxInfo;
    }


}
