/*
 * Merges the rows of a balance's snapshot table that fall in one task's id range into one row per
 * key column, or per key column and period, and deletes the rows it folded in. split takes the ids
 * the task covers and cuts them into batches of sumBatch. For each batch it looks up the key
 * columns, locks them, merges, and then stores the batch's last id on the task. The merge reads at
 * most queryBatch rows per round, sums them through SpDataSumFunc, and then, in one new
 * transaction per round, inserts the summed rows and deletes their sources. When archiving by
 * period, rows below the archive period are deleted instead of being merged, or in addition to it.
 */
package kd.bos.bal.business.archive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.Collector;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.business.core.BalInnerUtil;
import kd.bos.bal.business.sparse.SparseDataLoader;
import kd.bos.bal.common.BalDBUtil;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.balance.BizDataType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds per-task state: fromId may move forward in mode B, and the insert SQL, insert columns and
 * quantity columns are cached on first use, so one instance serves one task.
 */
class SpDataSplit {
    /**
     * Names of two string fields added to each grouped row: ids_del carries the comma-joined fids
     * of the source rows to delete, and all_zero_flag is "1" when every summed quantity is zero.
     */
    private static final String IDS_DEL = "ids_del";
    private static final String ALL_ZERO_FLAG = "all_zero_flag";
    private static final String ALL_ZERO_FLAG_TRUE = "1";

    private long fromId;
    private final long toId;

    private final BalanceTB bal;
    private final DynamicObject taskInfo;
    private String taskMode;

    private final Long lastSuccessId;

    private final boolean fromKbTB;
    private final String actualTb;
    private final int queryBatch;
    private final boolean saveZeroSpDataRow;
    private final int sumBatch;

    private final String deleteSql;
    private Set<String> qtyCols;

    private final long maxBillIdOfTask;
    private final SpDataArchInfo archInfo;

    /**
     * Upper bound on merge rounds per key-column batch; each round reads at most queryBatch rows,
     * and doMergeByKeyCols throws once this many rounds have all found data.
     */
    private int loopCount = 100;

    /**
     * Start time passed to checkStopTask after each batch.
     */
    private final Date nowTime = new Date();
    private boolean archByPer;

    SpDataSplit(DynamicObject taskInfo) {
        String balName = taskInfo.getString("parenttask.bal.id");
        this.bal = BalanceTB.getBalanceTB(balName);

        this.fromId = taskInfo.getLong("fromid");
        this.toId = taskInfo.getLong("toid");
        this.lastSuccessId = taskInfo.getLong("lastsuccessid");

        this.taskInfo = taskInfo;
        this.actualTb = taskInfo.getString("sparseseq.actualtb");
        // True when the ids come from the column back table of a real balance; in that case
        // getKeyColById skips key columns still present in the balance.
        this.fromKbTB = bal.isRealBal() && bal.getColBackTb().equalsIgnoreCase(this.actualTb);

        BalConfig cfg = BalConfig.loadBalConfig(balName);
        this.queryBatch = cfg.getSpDataSpiltQueryBatch();
        this.saveZeroSpDataRow = cfg.isSaveZeroSpDataRow();
        this.sumBatch = cfg.getSpDataSpiltSumBatch();

        // Used in doMergeByKeyCols with one FID per parameter row, removing each source row that
        // was folded into a merged row.
        this.deleteSql = "DELETE FROM " + bal.getSnapshotTb() + " WHERE FID = ?";

        this.archInfo = SpDataSplitUtil.getSpDataArchInfo(bal.getName());
        this.maxBillIdOfTask = taskInfo.getLong("parenttask.idpoint");
        // Writes param_tag before checkArchInfo runs, so archByPer shows false here;
        // buildAndSetParams rewrites the tag when split starts.
        setParam2Task();
        checkArchInfo();
    }

    private void checkArchInfo() {
        // The archive record must exist and its limit id must equal the task's idpoint; otherwise
        // the task is refused.
        if (this.archInfo == null || archInfo.getLimitId() != maxBillIdOfTask) {
            String msg = ResManager.loadKDString("任务的ID分界点与结转记录点不一致，不能做结转任务，请重新发布任务。", "BAL-E-0061", "bos-biz-balance");
            throw new KDBizException(msg);
        }
        // Period-based archiving applies only to period balances whose archive record asks for it.
        if (this.bal.isPerBal() && this.archInfo.isArchByPeriod()) {
            this.archByPer = true;
        }
    }

    public void setTaskMode(String mode) {
        this.taskMode = mode;
    }

    private void buildAndSetParams() {
        // 模式B：从上次成功处理的id继续
        if ("B".equals(this.taskMode)) {
            // With fromId 100 and lastsuccessid 450, the run restarts from 450; in any other mode
            // the task's own fromId stays.
            fromId = Math.max(this.lastSuccessId, fromId);
        }
        setParam2Task();
    }

    private TreeSet<Long> getAllBalIds() {
        SparseDataLoader loader = new SparseDataLoader(this.taskInfo, this.fromId, this.toId);
        if (bal.isPerBal()) {
            // Period balances only load rows whose end period column equals 999999.
            loader.setOtherFs(new QFilter(bal.getEndPeriodCol(), "=", 999999));
        }
        return loader.getAllIds();
    }

    public void split() {
        buildAndSetParams();
        TreeSet<Long> allIds = getAllBalIds();
        TreeSet<Long> batchIds = new TreeSet<>();
        // allIds is sorted, so each batch's last() is its highest id. With sumBatch 500 and 1,200
        // ids, batches of 500, 500 and 200 are merged, and lastsuccessid is set after each one
        // completes.
        for (Long id : allIds) {
            batchIds.add(id);
            if (batchIds.size() >= sumBatch) {
                doSplitByBalIds(batchIds);
                setLastSuccessId(batchIds.last());
                batchIds.clear();
            }
        }
        if (!batchIds.isEmpty()) {
            doSplitByBalIds(batchIds);
            setLastSuccessId(batchIds.last());
        }
    }

    private void setParam2Task() {
        String msg = String.format("fromId=%s, toId=%s, archByPer=%s, archInfo=%s ", fromId,
            toId, archByPer, archInfo);
        this.taskInfo.set("param_tag", msg);
    }

    private void setLastSuccessId(Object lastId) {
        // Only sets the value on taskInfo; nothing in this class saves it.
        this.taskInfo.set("lastsuccessid", lastId);
    }

    private void doSplitByBalIds(TreeSet<Long> balIds) {
        TreeSet<String> keyCols = getKeyColById(balIds);
        // An empty key set skips locking, merging and the stop check.
        if (keyCols.isEmpty()) {
            return;
        }
        List<Object[]> params = buildTxParams(keyCols);
        // The lock transaction is flagged for rollback, so what it does is undone when it closes;
        // the merge and delete writes run in their own new transactions inside it.
        try (TXHandle lockTx = TX.requiresNew("doSplitByBalIds").setRollback(true)) {
            BalInnerUtil.lockUpdate(bal, params);
            mergeByKeyCols(keyCols);
        } finally {
            // Unlocking happens after the lock transaction has closed, also when the merge fails.
            BalInnerUtil.forceUnLockUpdate(bal);
        }

        // Runs only after a batch that had key columns, with the run's start time and 30 as
        // arguments.
        BalInnerUtil.checkStopTask(nowTime, 30);
    }

    private TreeSet<String> getKeyColById(TreeSet<Long> balIds) {
        // Reads the key column of every source-table row whose FID is in the batch; the TreeSet
        // drops duplicates when several ids share one key column.
        String selectSql = "SELECT FKEYCOL FROM  " + this.actualTb + " WHERE FID " + QFUtil.getIdsFilter(balIds);

        TreeSet<String> keyCols = new TreeSet<>();
        try (DataSet data = DB.queryDataSet("getKeyColById_1", this.bal.getDbRoute(), selectSql)) {
            for (Row row : data) {
                keyCols.add(row.getString("FKEYCOL"));
            }
        }

        // 余额表中仍存在的keycol不处理
        if (fromKbTB) {
            QFilter fs = new QFilter("keycol", "in", keyCols);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("getKeyColById_2", bal.getName(), "keycol",
                fs.toArray(), null)) {
                for (Row row : dataSet) {
                    keyCols.remove(row.getString("keycol"));
                }
            }
        }

        return keyCols;
    }

    private List<Object[]> buildTxParams(TreeSet<String> keyCols) {
        // One single-element parameter row per key column, in sorted order, for lockUpdate.
        List<Object[]> params = new ArrayList<>(keyCols.size());
        for (String keyCol : keyCols) {
            params.add(new Object[] {keyCol});
        }
        return params;
    }

    /**
     * Fixed columns written first in every merged insert; the fixVals array in doMergeByKeyCols
     * must list its 13 values in this same order.
     */
    private final String[] fixValColCache = new String[] {
        "fid",
        "fupdatetime",
        "fcreatetime",
        "fmovetime",
        "fbillname",
        "fbillid",
        "fentryid",
        "fupdatetype",
        "fbillno",
        "fentryseq",
        "fstatus",
        "fisnew",
        "fupdateruleid",};

    private String insertSqlCache;
    private List<String> insertColCache;

    private void mergeByKeyCols(TreeSet<String> keyCols) {
        // In period mode, the key columns whose period-0 balance row has an id at or above the
        // limit id are merged, and then only their rows in periods 1 to limitPer-1 are deleted.
        // The other key columns are not merged: all their rows below limitPer, period 0 included,
        // are deleted. Without period mode every key column is merged.
        if (this.archByPer) {
            Set<String> keyCol4Merge = filterCanNotMergeKeycol(keyCols);
            if (!keyCol4Merge.isEmpty()) {
                doMergeByKeyCols(keyCol4Merge);
                doDelSpData(keyCol4Merge, true);
                // removeAll changes the caller's batch set, so the second delete only sees the key
                // columns that were not merged.
                keyCols.removeAll(keyCol4Merge);
                BalLogUtil.warn("mergeByKeyCols, keyCol4Del.size = {}, keyCol4Merge = {}", keyCol4Merge.size(),
                    keyCol4Merge);
            }
            doDelSpData(keyCols, false);
        } else {
            doMergeByKeyCols(keyCols);
        }
    }

    /**
     * 删除稀疏表中期号小于结转期号的数据
     *
     * @param ignorePer0
     *            为true时不删除期号为0的记录
     */
    private void doDelSpData(Set<String> keyCols, boolean ignorePer0) {
        if (keyCols.isEmpty()) {
            return;
        }
        String keyFs = QFUtil.getIdsFilter(keyCols, true);
        String periodCol = this.bal.getColFieldMap().get(this.bal.getPeriodCol());
        // With limitPer 202301 this deletes rows with a period below 202301; with ignorePer0 the
        // condition becomes 0 < period < 202301.
        String perFs = periodCol + " < " + archInfo.getLimitPer();
        if (ignorePer0) {
            perFs += " AND " + periodCol + " > 0 ";
        }
        String delSql = "DELETE FROM " + this.bal.getSnapshotTb() + " WHERE " + perFs + " AND FKEYCOL "
            + keyFs;
        // Runs in its own new transaction, so the delete commits independently of the lock
        // transaction.
        BalDBUtil.execSqlInNewTx("doDelSpData", bal.getDbRoute(), delSql);
    }

    /**
     * 返回余额表中期号为0且id不小于分界点id的keyCol
     */
    private Set<String> filterCanNotMergeKeycol(Set<String> keyCols) {
        String periodCol = this.bal.getColFieldMap().get(this.bal.getPeriodCol());

        String keyFs = QFUtil.getIdsFilter(keyCols, true);
        // Reads the period-0 rows of the balance table itself, not the snapshot table, for these
        // key columns.
        String selectSql = "SELECT FID, FKEYCOL FROM " + bal.getTb()
            + " WHERE " + periodCol + " = 0"
            + " AND FKEYCOL " + keyFs;

        Set<String> result = new HashSet<>(8);
        try (DataSet rows = DB.queryDataSet("filterKeycol", bal.getDbRoute(), selectSql)) {
            int idxKeyCol = rows.getRowMeta().getFieldIndex("FKEYCOL");
            int idxId = rows.getRowMeta().getFieldIndex("FID");
            long limitId = this.archInfo.getLimitId();

            for (Row row : rows) {
                // With limitId 5000, a period-0 row with FID 5000 or 7200 puts its key column in
                // the result, while one with FID 4999 does not.
                if (row.getLong(idxId) >= limitId) {
                    result.add(row.getString(idxKeyCol));
                }
            }
        }
        return result;
    }

    private void doMergeByKeyCols(Set<String> keyCols) {
        String selectSql = buildSelectSql(keyCols);

        List<Object[]> insertParams = new ArrayList<>(keyCols.size());
        List<Object[]> delParams = new ArrayList<>(keyCols.size());

        List<String> insertCols = buildInsertCols();
        String insertSql = buildInsertSql(insertCols);

        // 分批循环处理，每批一个独立事务
        for (int i = 0; i < loopCount; i++) {
            boolean hasData = false;
            Date now = new Date();
            // 与fixValColCache的列一一对应
            Object[] fixVals = new Object[] {0L, 0L, now, now, "", 0L, 0L,
                2, "", 0, "A", "1", ""};

            try (DataSet spDatas = querySpData(selectSql)) {
                for (Row spData : spDatas) {
                    // Every grouped row contributes its source ids for deletion, even when
                    // checkSave drops the summed row; this is how all-zero groups disappear when
                    // zero rows are not kept.
                    if (checkSave(spData)) {
                        insertParams.add(buildInsertParams(spData, insertCols, fixVals));
                    }
                    buildDelParams(delParams, spData);
                    hasData = true;
                }
            }

            if (!hasData) {
                // 没有需要合并的数据
                return;
            }
            // New ids are drawn only for the rows that will be inserted.
            resetIds(insertParams);
            // Insert and delete share one new transaction per round; any failure marks it for
            // rollback and propagates, so a round either replaces its source rows or leaves them.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    if (!insertParams.isEmpty()) {
                        DB.executeBatch(this.bal.getDbRoute(), insertSql, insertParams);
                        insertParams.clear();
                    }
                    DB.executeBatch(this.bal.getDbRoute(), deleteSql, delParams);
                    delParams.clear();
                } catch (Exception ex) {
                    tx.markRollback();
                    throw ex;
                }
            }
        }
        // Reached only when every one of the loopCount rounds still found data.
        String msg = ResManager.loadKDString("循环处理超过{0}次，需手工继续执行。", "SpDataSplit_3", "bos-biz-balance", loopCount);
        throw new KDBizException(msg);
    }

    // 根据配置，是否保存分段结转生成的0行数据
    private boolean checkSave(Row spData) {
        // Keeps the row if zero rows are configured to be saved, or if its flag is not "1".
        return this.saveZeroSpDataRow || !ALL_ZERO_FLAG_TRUE.equals(spData.getString(ALL_ZERO_FLAG));
    }

    // 分段结转时生成新的id
    private void resetIds(List<Object[]> insertParams) {
        // The same new id goes to index 0 (fid) and index 1 (fupdatetime) of each parameter row,
        // following the order of fixValColCache.
        long[] newIds = DB.genGlobalLongIds(insertParams.size());
        int ic = 0;
        for (Object[] param : insertParams) {
            param[0] = param[1] = newIds[ic++];
        }
    }

    private String buildInsertSql(List<String> insertCols) {
        // Built once per instance from the first column list passed in, and later arguments are
        // ignored. With 13 fixed columns and 6 insert columns the statement has 19 placeholders.
        if (insertSqlCache == null) {
            StringBuilder insert = new StringBuilder();
            insert.append("INSERT INTO ").append(this.bal.getSnapshotTb());
            insert.append(" (").append(StringUtils.join(fixValColCache, ","));
            insert.append(',').append(StringUtils.join(insertCols, ",")).append(") VALUES (");
            int len = fixValColCache.length + insertCols.size();
            for (int i = 0; i < len; i++) {
                if (i != 0) {
                    insert.append(',');
                }
                insert.append('?');
            }
            insert.append(" )");
            insertSqlCache = insert.toString();
        }
        return insertSqlCache;
    }

    private List<String> buildInsertCols() {
        if (insertColCache == null) {
            // Column order is fkeycol, then the snapshot names of the quantity columns, then the
            // cover and period columns as mapped; buildInsertParams reads the grouped row by these
            // names in the same order.
            Set<String> spCols = getBalQtyCols();
            Set<String> notSpCols = bal.getColsByDataType(BizDataType.COVER, BizDataType.PER);
            List<String> moveCols = new ArrayList<>(spCols.size() + notSpCols.size() + 2);
            moveCols.add("fkeycol");
            Map<String, String> colFieldMap = bal.getColFieldMap();
            for (String spCol : spCols) {
                moveCols.add(BalanceTB.parse2SnapName(colFieldMap.get(spCol)));
            }
            for (String notSpCol : notSpCols) {
                moveCols.add(colFieldMap.get(notSpCol));
            }
            insertColCache = moveCols;
        }
        return insertColCache;
    }

    private Object[] buildInsertParams(Row spData, List<String> moveCols, Object[] fixVals) {
        // Length is fixVals plus moveCols, matching the placeholders of buildInsertSql; values are
        // copied, so the same fixVals serves every row of a round.
        Object[] param = new Object[moveCols.size() + fixVals.length];

        int i = 0;
        for (Object fixVal : fixVals) {
            param[i++] = fixVal;
        }
        for (String moveCol : moveCols) {
            param[i++] = spData.get(moveCol);
        }
        return param;
    }

    private void buildDelParams(List<Object[]> delParams, Row spData) {
        // ids_del holds the group's fids joined by commas: "10,12" yields two delete rows, 10 and
        // 12, and a blank value adds none.
        String idsStr = spData.getString(IDS_DEL);
        if (StringUtils.isNotBlank(idsStr)) {
            String[] idStrs = idsStr.split(",");
            for (String idStr : idStrs) {
                delParams.add(new Object[] {Long.valueOf(idStr)});
            }
        }
    }

    private Set<String> getBalQtyCols() {
        if (qtyCols == null) {
            // Quantity columns are the OCC, IN, INIT and OUT data types, cached after the first
            // call.
            qtyCols = bal.getColsByDataType(BizDataType.OCC, BizDataType.IN, BizDataType.INIT, BizDataType.OUT);
        }
        return qtyCols;
    }

    private String buildSelectSql(Set<String> keyCols) {
        Set<String> qtyCols = getBalQtyCols();
        Set<String> otherCols = bal.getColsByDataType(BizDataType.COVER, BizDataType.PER);

        List<String> selectCols = getSelectCols(qtyCols, otherCols);
        StringBuilder sql = new StringBuilder();
        // TOP limits each round to queryBatch source rows, so a group can be split across rounds;
        // its partial sum comes back as a merged row and is summed with the remaining rows in the
        // next round.
        sql.append(" SELECT TOP ").append(this.queryBatch).append(' ');
        sql.append(String.join(",", selectCols));
        sql.append(" FROM ").append(this.bal.getSnapshotTb()).append(" WHERE ");
        // Only rows from bills before the task's idpoint and with status A are merged, and in
        // period mode only those in period 0.
        sql.append(" fbillid < ").append(this.maxBillIdOfTask);
        if (this.archByPer) {
            String perCol = this.bal.getColFieldMap().get(this.bal.getPeriodCol());
            sql.append(" AND ").append(perCol).append(" = 0 ");
        }
        sql.append(" AND ").append("fstatus").append(" = '").append("A");
        sql.append("' AND fkeycol ").append(QFUtil.getIdsFilter(keyCols, true));
        return sql.toString();
    }

    private List<String> getSelectCols(Set<String> qtyCols, Set<String> otherCols) {
        int size = qtyCols.size() + otherCols.size() + 4;
        List<String> colExpr = new ArrayList<>(size);
        // fid, fkeycol and fupdatetype come first; SpDataSumFunc looks them up by name.
        colExpr.add("fid");
        colExpr.add("fkeycol");
        colExpr.add("fupdatetype");

        Map<String, String> colFieldMap = bal.getColFieldMap();
        for (String qtyCol : qtyCols) {
            colExpr.add(BalanceTB.parse2SnapName(colFieldMap.get(qtyCol)));
        }
        for (String otherCol : otherCols) {
            colExpr.add(colFieldMap.get(otherCol));
        }
        return colExpr;
    }

    private DataSet querySpData(String selectSql) {
        DataSet spData = DB.queryDataSet("querySpData", this.bal.getDbRoute(), selectSql);
        // 添加聚合时填充的字段，初始值为''
        spData = spData.addFields(new String[] {"''", "''"}, new String[] {SpDataSplit.IDS_DEL, SpDataSplit.ALL_ZERO_FLAG});
        // The row meta is read after the two fields are added, so SpDataSumFunc can index them.
        Map<String, String> colFieldMap = this.bal.getColFieldMap();
        // 期间余额表按keycol+期间分组，否则按keycol分组
        boolean isPerBal = "period".equals(bal.getType());
        // For a period balance, rows of one key column in periods 1 and 2 form two groups;
        // otherwise they form one.
        String[] groupKeys = isPerBal
            ? new String[] {"fkeycol", colFieldMap.get(this.bal.getPeriodCol())}
            : new String[] {"fkeycol"};
        RowMeta rowMeta = spData.getRowMeta();
        GroupbyDataSet groupData = spData.groupBy(groupKeys);

        Set<String> qtyCols = getBalQtyCols();
        Set<String> coverCols = bal.getColsByDataType(BizDataType.COVER);

        String[] qtyColsArr = qtyCols.stream().map(col -> BalanceTB.parse2SnapName(colFieldMap.get(col)))
            .toArray(String[]::new);
        String[] coverColsArr = coverCols.stream().map(colFieldMap::get).toArray(String[]::new);

        // The reduce returns rows with the same meta as its input, so later code reads the summed
        // rows by the same column names.
        return groupData.reduceGroup(new SpDataSumFunc(rowMeta, this.saveZeroSpDataRow, qtyColsArr, coverColsArr));
    }

    /**
     * Sums one group of snapshot rows into a single row laid out like the input, and records which
     * source rows it replaces.
     */
    private static class SpDataSumFunc extends ReduceGroupFunctionWithCollector {

        private final RowMeta rowMeta;
        // 结转的数值列
        private final int[] qtyColsIdx;

        private final int idxIdsDel;
        // 取id最大的那行数据的列
        private final int[] coverColsIdx;
        private final int idIdx;
        private final int updateTypeIdx;
        private final int allZeroFlagIdx;
        private final boolean saveZeroSpDataRow;

        /**
         * Field positions are resolved once from the meta, so reduce can index rows directly.
         */
        SpDataSumFunc(RowMeta rowMeta, boolean saveZeroSpDataRow, String[] qtyCols, String[] coverCols) {
            this.rowMeta = rowMeta;

            this.qtyColsIdx = new int[qtyCols.length];
            int len = qtyCols.length;
            for (int i = 0; i < len; i++) {
                qtyColsIdx[i] = rowMeta.getFieldIndex(qtyCols[i]);
            }
            this.coverColsIdx = new int[coverCols.length];
            int coverLen = coverCols.length;
            for (int i = 0; i < coverLen; i++) {
                coverColsIdx[i] = rowMeta.getFieldIndex(coverCols[i]);
            }

            this.idxIdsDel = rowMeta.getFieldIndex(SpDataSplit.IDS_DEL);
            this.idIdx = rowMeta.getFieldIndex("fid");
            this.updateTypeIdx = rowMeta.getFieldIndex("fupdatetype");
            this.allZeroFlagIdx = rowMeta.getFieldIndex(SpDataSplit.ALL_ZERO_FLAG);
            this.saveZeroSpDataRow = saveZeroSpDataRow;
        }

        @Override
        public void reduce(Iterator<Row> rows, Collector ct) {
            StringBuilder idDel = new StringBuilder();
            Object[] result = null;
            BigDecimal[] qtyCols = initQtyCols();
            Object[] coverCols = new Object[coverColsIdx.length];
            long maxId = 0L;
            boolean hasSumData = false;
            int count = 0;

            while (rows.hasNext()) {
                Row data = rows.next();
                count++;
                // 更新类型不为2或分组内有多行时需要合并
                if (data.getInteger(this.updateTypeIdx).intValue() != 2 || count >= 2) {
                    hasSumData = true;
                }

                if (result == null) {
                    // The first row supplies every column not overwritten below, such as fkeycol
                    // and fupdatetype.
                    result = RowUtil.toArray(data);
                }

                sumQtyCols(qtyCols, data);

                if (idDel.length() != 0) {
                    idDel.append(',');
                }
                long id = data.getLong(idIdx);
                idDel.append(id);

                // Cover values come from the row with the largest fid; since maxId starts at 0, a
                // row supplies them only when its fid is above every fid seen before it.
                if (id > maxId) {
                    maxId = id;
                    for (int i = 0; i < coverCols.length; i++) {
                        coverCols[i] = data.get(coverColsIdx[i]);
                    }
                }
            }

            if (result != null) {
                for (int i = 0; i < coverCols.length; i++) {
                    result[coverColsIdx[i]] = coverCols[i];
                }

                boolean isAllZero = true;
                for (int i = 0; i < qtyCols.length; i++) {
                    result[qtyColsIdx[i]] = qtyCols[i];
                    // isAllZero stays true when there are no quantity columns.
                    if (isAllZero && qtyCols[i].compareTo(BigDecimal.ZERO) != 0) {
                        isAllZero = false;
                    }
                }

                result[idxIdsDel] = idDel.toString();
                // Rows 10 (qty 5) and 12 (qty -5) give a quantity of 0, ids_del "10,12" and flag
                // "1".
                result[allZeroFlagIdx] = (isAllZero) ? ALL_ZERO_FLAG_TRUE : "";

                // Emitted when a merge is needed, or when the sum is all zero and zero rows are
                // not kept, so that its sources get deleted; otherwise the group is dropped and
                // its rows stay.
                if (hasSumData || (!this.saveZeroSpDataRow && isAllZero)) {
                    ct.collect(result);
                }
            }
        }

        private BigDecimal[] initQtyCols() {
            BigDecimal[] qtys = new BigDecimal[qtyColsIdx.length];
            int len = qtyColsIdx.length;
            for (int i = 0; i < len; i++) {
                qtys[i] = BigDecimal.ZERO;
            }
            return qtys;
        }

        private void sumQtyCols(BigDecimal[] qtyCols, Row data) {
            int len = qtyColsIdx.length;
            for (int i = 0; i < len; i++) {
                BigDecimal qty = data.getBigDecimal(qtyColsIdx[i]);
                // Null quantities add nothing to the sum.
                if (qty != null) {
                    qtyCols[i] = qtyCols[i].add(qty);
                }
            }
        }

        @Override
        public RowMeta getResultRowMeta() {
            // The output uses the input meta, the two added fields included.
            return this.rowMeta;
        }
    }
}
