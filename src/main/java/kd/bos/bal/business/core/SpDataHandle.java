/*
 * Reads rows from a temporary snapshot table, sums them per keycol (and per period for period
 * balance tables), and applies the sums to the balance table through batched, parameterised SQL.
 * The flow is queryTempSpData, then batchUpdateBal, which fills parameter lists row by row and
 * flushes them every moveUpdateBatch rows that produced a parameter. After each flush, the
 * subclass hooks handleIDInfos and batchMoveSpData move or delete the temporary snapshot ids
 * gathered for that batch. Shared helpers copy, mark or delete snapshot rows in chunks of
 * moveTpDataBatch. One timestamp taken at construction is written as the modify time for every row
 * this instance updates.
 */
package kd.bos.bal.business.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.bal.business.metrics.BalStep2Metrics;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.balance.BizDataType;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds one balance table, its transaction ids and the batch settings loaded from BalConfig in the
 * constructor, so an instance serves a single move run.
 */
abstract class SpDataHandle {

    protected final BalanceTB bal;
    protected final TreeSet<Long> txIds;
    protected volatile boolean hasError;

    /**
     * Captured once when the instance is built, so every updated row and the metrics start time
     * share the same value.
     */
    private final Date modifyTime;
    private final String modifyTimeCol;
    /**
     * Lets parseCoverParam and parseAllColParam tell which parameter columns have a cover flag
     * field to sum.
     */
    private final Set<String> coverCols;
    /**
     * Counts grouped rows that produced at least one update parameter; reaching this count
     * triggers a flush, and real balance tables read a separate setting.
     */
    protected final int moveUpdateBatch;
    /**
     * Chunk size for deletes, status updates and inserts against the snapshot tables.
     */
    protected final int moveTpDataBatch;
    /**
     * Used only as the initial capacity of each per-SQL parameter list.
     */
    protected final int moveKeycolBatch;
    protected final int moveMaxQueryBatch;
    /**
     * When true, clearSnapshotByIds locks the target rows with SELECT ... FOR UPDATE before
     * deleting them.
     */
    private final boolean forceSelectForUpdate;
    /**
     * When true, a merged update is skipped for rows whose quantities are all zero, even if a
     * cover flag is set.
     */
    protected final boolean ignoreCover4Zero;

    /**
     * Chooses one merged statement per row instead of separate modify-time, cover and quantity
     * statements.
     */
    private final boolean mergeSql;
    private String txFs;

    protected BalStep2Metrics metrics;

    public SpDataHandle(BalanceTB bal, TreeSet<Long> txIds) {
        this.bal = bal;
        this.txIds = txIds;
        this.modifyTimeCol = bal.getModifyTimeCol();
        this.coverCols = bal.getCoverCols();
        this.modifyTime = new Date();
        BalConfig cfg = BalConfig.loadBalConfig(bal.getName());
        this.moveUpdateBatch = bal.isRealBal() ? cfg.getMoveUpdateRealBatch() : cfg.getMoveUpdatePerBatch();
        this.moveTpDataBatch = cfg.getMoveTpDataBatch();
        this.moveKeycolBatch = cfg.getMoveKeycolBatch();
        this.mergeSql = cfg.isMergeSql();
        this.moveMaxQueryBatch = cfg.getMoveMaxQueryBatch();
        this.ignoreCover4Zero = cfg.isIgnoreCover4Zero();
        this.forceSelectForUpdate = cfg.isForceSelectForUpdate();
        this.metrics = new BalStep2Metrics();
        this.metrics.setAppId(bal.getAppId());
        this.metrics.setFormName(bal.getName());
        this.metrics.setStartTime(this.modifyTime);
        this.metrics.setTxIdSize(txIds.size());
    }

    /**
     * Built from txIds on the first call and cached afterwards, so later changes to txIds are not
     * reflected.
     */
    protected String getTxFs() {
        if (txFs == null) {
            txFs = QFUtil.getIdsFilter(txIds);
        }
        return txFs;
    }

    /**
     * 查询快照临时表，并按 keycol（期间余额表另加期间列）汇总后返回
     * @param tpCondition 查询条件
     * @param top 大于 0 时只取前 top 行
     * @return 汇总后的快照数据
     */
    protected DataSet queryTempSpData(StringBuilder tpCondition, int top) {
        // Quantity columns are read under their snapshot column names, while cover and PER columns
        // are read under their plain field names.
        Set<String> qtyCols = this.getBalQtyCols(bal);
        Set<String> otherCols = bal.getColsByDataType(BizDataType.COVER, BizDataType.PER);

        int size = qtyCols.size() + otherCols.size() + 5;
        List<String> colExprs = new ArrayList<>(size);

        // Aliases give the fixed columns the names that later code reads: keycol for grouping, and
        // id and the flags for the reducer.
        colExprs.add(this.buildColExpr("fid","id"));
        colExprs.add(this.buildColExpr("fkeycol","keycol"));
        colExprs.add(this.buildColExpr("fupdatetime","updatetime"));
        colExprs.add(this.buildColExpr("fupdateruleid","updaterule"));
        colExprs.add(this.buildColExpr("fmovetype","movetype"));
        colExprs.add(this.buildColExpr("fcoverflag","coverflag"));

        Map<String, String> colFieldMap = bal.getColFieldMap();

        for (String qtyCol : qtyCols) {
            colExprs.add(this.buildColExpr(BalanceTB.parse2SnapName(colFieldMap.get(qtyCol)), qtyCol));
        }

        for (String otherCol : otherCols) {
            colExprs.add(this.buildColExpr(colFieldMap.get(otherCol), otherCol));
        }

        StringBuilder sql = new StringBuilder();
        // A positive top limits the query to the first top rows; zero or a negative value reads
        // every matching row.
        if (top > 0) {
            sql.append(" SELECT TOP ").append(top).append(' ');
        } else {
            sql.append(" SELECT ");
        }
        sql.append(String.join(",", colExprs));
        sql.append(" FROM ").append(bal.getTmpSnapshotTb());
        // The condition is appended as is, so the caller must supply a complete predicate.
        sql.append(" WHERE ").append(tpCondition);

        // The result of this query is grouped and sorted before it is returned, so callers get one
        // row per key (per period for period tables).
        DataSet spData = DB.queryDataSet("MoveSnapshotTask.queryTempSpData",bal.getDbRoute(),sql.toString());

        // 临时快照汇总
        spData = transformSpData(spData);

        return spData;
    }


    /**
     * 按 keycol（期间余额表另加期间列）汇总快照临时表，期间余额表另计算期末及年度起止期间
     * @param spData 快照临时表数据
     * @return 汇总并排序后的数据
     */
    private DataSet transformSpData(DataSet spData) {
        // 补充列
        Set<String> coverCols = bal.getCoverCols();
        // Adds empty ids_move and ids_del fields and a '0' flag per cover column before grouping,
        // so the reducer's row meta already contains the fields it fills.
        spData = this.addCols(spData, coverCols);

        Set<String> qtyCols = this.getBalQtyCols(bal);
        // Period tables group by keycol plus the period column, which keeps a separate summed row
        // for each period of a key.
        boolean isPerBal = "period".equals(bal.getType());
        String [] groupKeys = isPerBal ?
                new String[] {"keycol", bal.getPeriodCol()} : new String[] {"keycol"};

        GroupbyDataSet groupData = spData.groupBy(groupKeys);
        spData = groupData.reduceGroup(
                new SpDataReduceGroup(spData.getRowMeta(),coverCols,qtyCols, bal.getName()));

        if (isPerBal) {
            // 1.计算期末
            Set<String> initQtyCols = bal.getColsByDataType(BizDataType.INIT);
            List<String> exprs = new ArrayList<>(qtyCols.size() + 2);
            List<String> names = new ArrayList<>(qtyCols.size() + 2);
            for (String qtyCol : initQtyCols) {
                // Closing balance is opening plus inflow minus outflow; for example, an init of 10
                // with 5 in and 3 out gives a _bal of 12.
                exprs.add(qtyCol + " + " + qtyCol + "_in" + " - " + qtyCol + "_out");
                names.add(qtyCol + "_bal");
            }

            // 2.计算年初
            Set<String> yearQtyCols = bal.getColsByDataType(BizDataType.YEAR_IN, BizDataType.YEAR_OUT);
            if (!yearQtyCols.isEmpty()) {
                // For an integer period, dividing by 100 and multiplying back drops the last two
                // digits; for example, 1205 gives a year start of 1200 and an end of 1300.
                exprs.add(bal.getPeriodCol() + "/100*100");
                names.add("per_year_start");
                exprs.add(bal.getPeriodCol() + "/100*100 + 100");
                names.add("per_year_end");
            }
            String [] expressions = exprs.toArray(new String[0]);
            String [] names4Col = names.toArray(new String[0]);
            spData = spData.addFields(expressions,names4Col);
        }

        // Sorting by keycol and then by period ascending puts each key's rows in period order for
        // the update loop.
        String [] orderBy = isPerBal ?
                new String[]{"keycol ASC", bal.getPeriodCol() + " ASC"} :
                new String[]{"keycol ASC"};
        return spData.orderBy(orderBy);
    }

    private Set<String> getBalQtyCols(BalanceTB bal) {
        return bal.getColsByDataType(BizDataType.OCC,
                BizDataType.IN, BizDataType.INIT, BizDataType.OUT);
    }

    /**
     * Builds 2 + coverCols.size() constant expressions: two empty id lists, then a '0' flag named
     * by parseCoverFlag for each cover column.
     */
    private DataSet addCols(DataSet spData, Set<String> coverCols) {
        int idx = 2;
        int len = coverCols.size() + idx;
        String [] exprs = new String[len];
        String [] names = new String[len];
        exprs[0] = "''";
        names[0] = "ids_move";
        exprs[1] = "''";
        names[1] = "ids_del";
        if (!coverCols.isEmpty()) {
            for (String coverCol : coverCols) {
                exprs[idx] = "'0'";
                names[idx] = BalanceTB.parseCoverFlag(coverCol);
                idx ++;
            }
        }
        spData = spData.addFields(exprs,names);
        return spData;
    }

    /**
     * Produces "name alias" with a space and no AS keyword; it is protected, so subclasses can
     * change how columns are aliased.
     */
    protected String buildColExpr(String name, String asName) {
        return name + " " + asName;
    }

    /**
     * 更新余额表
     * @param details 汇总后的快照数据
     * @param isRollback rollback snapshot or not
     */
    protected void batchUpdateBal(DataSet details, boolean isRollback) {
        // This set is wider than getBalQtyCols because it also holds the YEAR_IN, YEAR_OUT and BAL
        // columns, so rollback negates those as well.
        Set<String> qtyCols = bal.getColsByDataType(BizDataType.OCC,
                BizDataType.YEAR_IN, BizDataType.YEAR_OUT,
                BizDataType.INIT, BizDataType.IN, BizDataType.OUT,BizDataType.BAL);

        // The update statements add values, so negating first makes the same statements subtract
        // what an earlier run added.
        if (isRollback) {
            // 取反（不包含覆盖标记列）
            details = this.negateQty(details, qtyCols);
        }

        if (mergeSql) {
            this.updateByMergeSql(details,qtyCols, isRollback);
        } else {
            this.updateByPartSql(details,qtyCols, isRollback);
        }
    }

    /**
     * Matches on lower-cased field names, so a field named QTY is negated when qtyCols contains
     * qty and is replaced by -QTY.
     */
    protected DataSet negateQty(DataSet details, Set<String> qtyCols) {
        String [] fields = details.getRowMeta().getFieldNames();
        List<String> cols = new ArrayList<>(qtyCols.size());
        List<String> exprs = new ArrayList<>(qtyCols.size());
        for (String field : fields) {
            if (qtyCols.contains(field.toLowerCase(Locale.ENGLISH))) {
                cols.add(field);
                exprs.add("-" + field);
            }
        }
        details = details.updateFields(cols.toArray(new String[0]),exprs.toArray(new String[0]));
        return details;
    }

    private void updateByMergeSql(DataSet details, Set<String> qtyCols, boolean isRollback) {
        // A null map means the table has no merged statement, and the separate-statement path is
        // used instead.
        Map<String, List<String>> updateSql = bal.getUpdateSql(isRollback);
        if (updateSql == null) {
            this.updateByPartSql(details, qtyCols, isRollback);

        } else {
            this.updateByMergeSql(updateSql, details, qtyCols);
        }
    }

    /**
     * Each key of mergedSql is an UPDATE statement, and its value lists the row columns bound to
     * that statement's placeholders, in order.
     */
    private void updateByMergeSql(Map<String, List<String>> mergedSql,
                                  DataSet details, Set<String> qtyCols) {
        Map<String, List<Object[]>> paramGroups = new HashMap<>(1);
        List<String> updateSqls = new ArrayList<>(mergedSql.keySet());
        IDInfos idInfos = new IDInfos();

        int count = 0;
        Set<String> keycolHints = new HashSet<>();
        int keycolIdx = details.getRowMeta().getFieldIndex("keycol");
        for (Row row : details) {
            // Type 4 builds merged parameters; it returns 1 when at least one statement received a
            // parameter for this row.
            int hasParam = this.handleParams(mergedSql,paramGroups,qtyCols,row,4);
            // Ids and keycols are collected even when the row produced no parameter, so they are
            // still moved with the next flush.
            this.handleIDInfos(idInfos,row);
            keycolHints.add(row.getString(keycolIdx));

            if (hasParam > 0) {
                count ++;
                // With a batch of 500, the 500th contributing row flushes; parameter lists are
                // cleared inside batchExecuteUpdate, while ids and hints are cleared here.
                if (count >= moveUpdateBatch) {
                    this.batchExecuteUpdate(updateSqls,paramGroups, idInfos, keycolHints);
                    idInfos.clear();
                    keycolHints.clear();
                    count = 0;
                }
            }
        }
        // This final flush always runs, so batchMoveSpData also sees ids from rows that never
        // filled a batch, even when no parameters are pending.
        this.batchExecuteUpdate(updateSqls,paramGroups, idInfos, keycolHints);
    }

    /**
     * Lets the subclass decide which temporary snapshot ids of a grouped row go into idsMove and
     * idsDel; parseIdsMove and parseIdsDel read the reducer's lists.
     */
    protected abstract void handleIDInfos(IDInfos idInfos, Row row);

    /**
     * Called after every update flush with the ids gathered since the previous flush.
     */
    protected abstract void batchMoveSpData(IDInfos idInfos);

    protected void parseIdsMove(IDInfos idInfos, Row row) {
        String ids = row.getString("ids_move");
        this.parseLongIds(idInfos.idsMove,ids);
    }

    protected void parseIdsDel(IDInfos idInfos, Row row) {
        String ids = row.getString("ids_del");
        this.parseLongIds(idInfos.idsDel, ids);
    }

    /**
     * Splits on commas; a null or blank string adds nothing, and a piece that is not a number,
     * including an empty piece in "1,,2", throws NumberFormatException.
     */
    private void parseLongIds(List<Long> ids, String idsStr) {
        if (StringUtils.isNotBlank(idsStr)) {
            String[] idStrs = idsStr.split(",");
            for (String idStr : idStrs) {
                ids.add(Long.valueOf(idStr));
            }
        }
    }

    /**
     * Runs the statements in list order, which puts modify time first, then cover, then quantity
     * on the separate path, and skips statements with no pending rows.
     */
    private void batchExecuteUpdate(List<String> updateSqls, Map<String, List<Object[]>> paramGroups) {
        for (String sql : updateSqls) {
            List<Object[]> params = paramGroups.get(sql);
            if (params != null && !params.isEmpty()) {
                this.executeBatch(sql,params);
                metrics.addUpdateSize(params.size());
                // Clearing the list in place lets the next batch reuse the same map entry.
                params.clear();
            }
        }
    }

    /**
     * For period balance tables, sets a sharding hint that limits fkeycol to this batch's keys;
     * try-with-resources closes the hint before the move step runs.
     */
    protected void batchExecuteUpdate(List<String> updateSqls,
                                      Map<String, List<Object[]>> paramGroups, IDInfos idInfos, Set<String> keycolHints) {
        // apply hint
        if (bal.isPerBal()) {
            try (ShardingHintContext hintCtx = ShardingHintContext.createAndSet(bal.getTb(),
                    new HintCondition[]{new HintCondition("fkeycol", "in", keycolHints)})) {
                hintCtx.setBatchShardingEnabled(true);
                this.batchExecuteUpdate(updateSqls,paramGroups);
            }

        } else {
            this.batchExecuteUpdate(updateSqls,paramGroups);
        }

        // apply move snapshot
        this.batchMoveSpData(idInfos);
    }

    /**
     * The size is logged before the empty check, so an empty call still leaves a log line.
     */
    protected void clearSnapshotByIds(List<Long> spDataIds) {
        BalLogUtil.info("SpDataHandle.clearSnapshotByIds: spDataIds.size = {} ,forceSelectForUpdate = {}",spDataIds.size(),forceSelectForUpdate);
        if (spDataIds.isEmpty()) {
            return;
        }
        // select for update
        this.selectForUpdate(spDataIds);
        metrics.addDeleteSize(spDataIds.size());
        // One statement per id, sent in batches of moveTpDataBatch; for example, 2500 ids with a
        // batch of 1000 run as 1000, 1000 and 500.
        String sql = "DELETE " + bal.getTmpSnapshotTb() + " WHERE FID = ? " ;

        List<Object[]> params = new ArrayList<>(Math.min(spDataIds.size(), moveTpDataBatch));
        for (Long id : spDataIds ) {
            params.add(new Object[]{id});
            if (params.size() >= moveTpDataBatch) {
                this.executeBatch(sql,params);
                params.clear();
            }
        }

        if (!params.isEmpty()) {
            this.executeBatch(sql,params);
        }
    }

    /**
     * Locks every id in one statement with a single IN list, without chunking, and only when
     * forceSelectForUpdate is set.
     */
    private void selectForUpdate(List<Long> spDataIds) {
        if (!forceSelectForUpdate) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("/*dialect*/SELECT FID FROM ")
                .append(bal.getTmpSnapshotTb())
                .append(" WHERE ");
        sql.appendIn("fid",spDataIds.toArray());
        sql.append(" FOR UPDATE ");
        DB.execute(bal.getDbRoute(),sql);
    }

    protected void deleteOrUpdateOldSpData(List<Long> spDataIds) {
        if (spDataIds.isEmpty()) {
            return;
        }
        String spTb = bal.getSnapshotTb();
        // Only policy "B" deletes old snapshot rows; any other policy keeps them, setting fstatus
        // to 'B' and fmovetime to the database's NOW().
        boolean retainSpData = !"B".equals(bal.getSnapshotPolicy());

        StringBuilder delOrUpdate = new StringBuilder();
        if (retainSpData) {
            delOrUpdate.append("UPDATE ").append(spTb)
                    .append(" SET ").append("fstatus").append(" = 'B' , ")
                    .append("fmovetime").append(" = NOW() WHERE FID = ? ");
            // Metrics count the requested ids, not the rows the statements actually changed.
            metrics.addUpdateSize(spDataIds.size());
        } else {
            delOrUpdate.append("DELETE ").append(spTb).append(" WHERE FID = ? ");
            metrics.addDeleteSize(spDataIds.size());
        }

        List<Object[]> params = new ArrayList<>(Math.min(spDataIds.size(), moveTpDataBatch));
        String sql = delOrUpdate.toString();
        for (Long id : spDataIds) {
            params.add(new Object[]{id});
            if (params.size() >= moveTpDataBatch) {
                this.executeBatch(sql,params);
                params.clear();
            }
        }

        if (!params.isEmpty()) {
            this.executeBatch(sql,params);
        }
    }

    /**
     * Sends ids in chunks of moveTpDataBatch; metrics count every requested id up front, even ids
     * with no row in the temporary table.
     */
    protected void moveNewSpData(List<Long> idsMove) {
        if (idsMove.isEmpty()) {
            return;
        }

        metrics.addInsertSize(idsMove.size());
        if (idsMove.size() <= moveTpDataBatch) {
            this.moveNewSpDataOneBatch(idsMove);

        } else {
            List<Long> batchIds = new ArrayList<>(moveTpDataBatch);
            for (Long id : idsMove) {
                batchIds.add(id);
                if (batchIds.size() >= moveTpDataBatch) {
                    this.moveNewSpDataOneBatch(batchIds);
                    batchIds.clear();
                }
            }

            if (!batchIds.isEmpty()) {
                this.moveNewSpDataOneBatch(batchIds);
            }
        }


    }

    /**
     * Copies the given ids from the temporary snapshot table into the snapshot table with the same
     * columns, plus fmovetime set to the current time.
     */
    private void moveNewSpDataOneBatch(List<Long> idsMove) {
        String spTb = bal.getSnapshotTb();
        String tpTb = bal.getTmpSnapshotTb();

        List<String> moveCols = buildMoveCols();

        // select snapshot data
        SqlBuilder select = new SqlBuilder();
        String cols = StringUtils.join(moveCols, ",");
        select.append("SELECT ").append(cols).append(" FROM ").append(tpTb);
        select.append(" WHERE ").appendIn("fid",idsMove.toArray());

        // insert snapshot data
        StringBuilder insert = new StringBuilder();
        insert.append("INSERT INTO ").append(spTb);
        // One placeholder per move column plus one for fmovetime; for example, three columns give
        // "(?,?,?,?)".
        insert.append(" (").append(cols).append(',').append("fmovetime").append(") VALUES (");
        int len = moveCols.size();
        for (int i = 0; i < len; i++) {
            if (i != 0) {
                insert.append(',');
            }
            insert.append('?');
        }
        insert.append(",?)");// add fmovetime

        List<Object[]> params = new ArrayList<>(idsMove.size());
        Date now = new Date();
        // All rows of the chunk are read into memory before the insert, and the dataset is closed
        // once it has been read.
        try (DataSet datas = DB.queryDataSet("SELECT_TPDATA", bal.getDbRoute(),select)) {
            for (Row row : datas) {
                params.add(this.buildInsertParam(row, moveCols, now));
            }
        }

        // Ids with no matching temporary row produce no parameter, so a chunk with none found
        // inserts nothing.
        if (!params.isEmpty()) {
            this.executeBatch(insert.toString(), params);
        }
    }

    /**
     * Parameter order must follow moveCols, with the timestamp last to match the fmovetime
     * placeholder.
     */
    private Object[] buildInsertParam(Row row, List<String> moveCols, Date now) {
        Object [] param = new Object[moveCols.size() + 1];
        int len = moveCols.size();
        for (int i = 0; i < len; i++) {
            param[i] = row.get(moveCols.get(i));
        }
        param[moveCols.size()] = now;
        return param;
    }

    /**
     * The same list drives both the SELECT and the INSERT column order: 12 fixed columns, then the
     * snapshot-named quantity columns, then the cover and PER fields.
     */
    private List<String> buildMoveCols() {
        Set<String> spCols = bal.getColsByDataType(BizDataType.OCC,
                BizDataType.IN, BizDataType.INIT, BizDataType.OUT);
        Set<String> notSpCols = bal.getColsByDataType(BizDataType.COVER,BizDataType.PER);
        List<String> moveCols = new ArrayList<>(spCols.size() + notSpCols.size() + 12);
        // ext data
        moveCols.add("fid");
        moveCols.add("fkeycol");
        moveCols.add("fbillname");
        moveCols.add("fbillid");
        moveCols.add("fentryid");
        moveCols.add("fupdatetime");
        moveCols.add("fstatus");
        moveCols.add("fupdatetype");
        moveCols.add("fbillno");
        moveCols.add("fentryseq");
        moveCols.add("fupdateruleid");
        moveCols.add("fcreatetime");

        Map<String, String> colFieldMap = bal.getColFieldMap();
        for (String spCol : spCols) {
            moveCols.add(BalanceTB.parse2SnapName(colFieldMap.get(spCol)));
        }

        for (String notSpCol : notSpCols) {
            moveCols.add(colFieldMap.get(notSpCol));
        }
        return moveCols;
    }

    private void executeBatch(String sql, List<Object[]> params) {
        DB.executeBatch(bal.getDbRoute(), sql, params);
    }

    private void updateByPartSql(DataSet details, Set<String> qtyCols, boolean isRollback) {
        Map<String, List<String>> updateQtySqls = bal.getUpdateQtySql();
        // A rollback skips cover statements, so it only touches modify time and quantities.
        Map<String, List<String>> updateCoverSqls = isRollback ?
                Collections.emptyMap() : bal.getUpdateCoverSqls();
        Map<String, List<String>> updateModifyTimeSqls = bal.getUpdateModifyTimeSql();

        Map<String, List<Object[]>> paramGroups = new HashMap<>(8);
        List<String> updateSqls = new ArrayList<>(
                updateQtySqls.size() + updateCoverSqls.size() + 1);
        updateSqls.addAll(updateModifyTimeSqls.keySet());
        updateSqls.addAll(updateCoverSqls.keySet());
        updateSqls.addAll(updateQtySqls.keySet());

        int count = 0;
        IDInfos idInfos = new IDInfos();
        Set<String> keycolHints = new HashSet<>();
        int keycolIdx = details.getRowMeta().getFieldIndex("keycol");
        for (Row row : details) {
            // parseModifyTimeParam never returns null, so whenever any modify-time statement
            // exists, every row counts toward the batch size.
            int hasParam = this.handleParams(updateModifyTimeSqls,paramGroups,null,row,3);
            hasParam += this.handleParams(updateCoverSqls,paramGroups,null,row,2);
            hasParam += this.handleParams(updateQtySqls,paramGroups,qtyCols,row,1);
            this.handleIDInfos(idInfos, row);
            keycolHints.add(row.getString(keycolIdx));

            if (hasParam > 0) {
                count ++;
                if (count >= moveUpdateBatch) {
                    this.batchExecuteUpdate(updateSqls,paramGroups, idInfos, keycolHints);
                    idInfos.clear();
                    keycolHints.clear();
                    count = 0;
                }
            }
        }
        this.batchExecuteUpdate(updateSqls,paramGroups, idInfos, keycolHints);
    }

    /**
     * Creates each statement's parameter list the first time it is seen and returns 1 if this row
     * added a parameter to any statement, otherwise 0.
     */
    private int handleParams(Map<String, List<String>> updateSqls,
                                   Map<String, List<Object[]>> paramGroups,
                                   Set<String> qtyCols,
                                   Row row, int type) {
        boolean hasParam = false;
        for (Map.Entry<String, List<String>> entry : updateSqls.entrySet()) {
            String sql = entry.getKey();
            List<String> paramCols = entry.getValue();
            List<Object[]> params = paramGroups.get(sql);
            if (params == null) {
                params = new ArrayList<>(moveKeycolBatch);
                paramGroups.put(sql,params);
            }
            Object[] param = this.parseParamByType(row,paramCols,qtyCols,type);
            if (param != null) {
                params.add(param);
                hasParam = true;
            }
        }
        return hasParam ? 1 : 0;
    }

    /**
     * Type codes: 1 is quantities, 2 is cover values, 3 is modify time and 4 is the merged
     * statement; any other code yields no parameter.
     */
    private Object[] parseParamByType(Row row, List<String> paramCols, Set<String> qtyCols,int type) {
        switch (type) {
            case 1: return BalEngineUtil.parseQtyParam(row, paramCols, qtyCols);
            case 2: return this.parseCoverParam(row, paramCols);
            case 3: return this.parseModifyTimeParam(row, paramCols);
            case 4: return this.parseAllColParam(row, paramCols, qtyCols);
            default: return null;
        }
    }

    /**
     * 有覆盖标记时才执行，否则返回 null
     */
    private Object[] parseCoverParam(Row row, List<String> paramCols) {
        // Sums the flags of the cover columns; for example, flags of 0 and 1 give 1, so the
        // parameters are returned, while all zeros return null.
        Object[] params = new Object[paramCols.size()];
        int coverFlag = 0;
        int len = params.length;
        for (int i = 0; i < len; i++) {
            String col = paramCols.get(i);
            params[i] = row.get(col);
            if (coverCols.contains(col)) {
                coverFlag += row.getInteger(BalanceTB.parseCoverFlag(col));
            }
        }
        return coverFlag > 0 ? params : null;
    }

    /**
     * The first placeholder must be the modify time; the value of the row's first column is never
     * read.
     */
    private Object[] parseModifyTimeParam(Row row, List<String> sqlCols) {
        Object[] param = new Object[sqlCols.size()];
        param[0] = modifyTime;
        for (int i = 1; i < sqlCols.size(); i++) {
            param[i] = row.get(sqlCols.get(i));
        }
        return param;
    }

    /**
     * 数量全部为0 && (没有覆盖标记或者忽略覆盖值为0的情况) 时不执行，返回 null
     */
    private Object[] parseAllColParam(Row row, List<String> paramCols, Set<String> qtyCols) {
        // For example, all-zero quantities with a cover flag of 1 return parameters when
        // ignoreCover4Zero is false and return null when it is true.
        Object[] params = new Object[paramCols.size()];
        boolean allZero = true;
        int coverFlag = 0;
        int len = params.length;
        for (int i = 0 ; i < len; i++) {
            String col = paramCols.get(i);

            if (qtyCols.contains(col)) {
                BigDecimal qty = row.getBigDecimal(col);
                if (allZero) {
                    // 只会从 true 变为 false
                    allZero = qty.compareTo(BigDecimal.ZERO) == 0;
                }
                params[i] = qty;

            } else if (coverCols.contains(col)) {
                coverFlag += row.getInteger(BalanceTB.parseCoverFlag(col));
                params[i] = row.get(col);

            } else if (col.equals(modifyTimeCol)) {
                // The modify-time column receives this instance's timestamp rather than a row
                // value.
                params[i] = modifyTime;

            } else {
                params[i] = row.get(col);
            }
        }
        return !allZero || ( !ignoreCover4Zero && coverFlag != 0 ) ? params : null;
    }

    /**
     * Delegates to BalEngineUtil.lockUpdate for this balance table with the given parameter rows.
     */
    protected void applyTxLock(List<Object[]> params) {
        BalEngineUtil.lockUpdate(bal, params);
    }

    /**
     * Holds the temporary snapshot ids gathered for one update batch; it is cleared after each
     * flush.
     */
    static class IDInfos {
        List<Long> idsMove = new ArrayList<>();
        List<Long> idsDel = new ArrayList<>();

        void clear() {
            idsMove.clear();
            idsDel.clear();
        }

        /**
         * Returns a new list with the move ids first and then the delete ids, and it does not
         * remove duplicates.
         */
        List<Long> getAllIds() {
            List<Long> allTempSpDataIds = new ArrayList<>(idsMove.size() + idsDel.size());
            allTempSpDataIds.addAll(idsMove);
            allTempSpDataIds.addAll(idsDel);
            return allTempSpDataIds;
        }
    }
}
