/*
 * Turns one bill operation into detail rows for a balance table and makes sure every balance
 * record those rows point at exists. Both doUpdate and doReCal start with applyUpdate, which
 * registers the bills under one transaction id. They then run handleData, which joins the current
 * bill entries with the detail rows written earlier, and createTempSpData, which writes new-side
 * rows (movetype "1") and old-side rows (movetype "0") tagged with that id. The data field is
 * built by the constructor, replaced by handleData and read once by createTempSpData, so these
 * calls must come in that order on one instance. Sync runs do all of this, plugin hooks and
 * BalEngineUtil.syncUpdateBal in one transaction; async runs only wrap the row writing. Missing
 * balance records are created either per key for real balances or as period ranges that split or
 * precede existing records, with one retry on unique-key clashes.
 */
package kd.bos.bal.business.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bal.business.archive.BalRecordSplitManager;
import kd.bos.bal.business.archive.SpDataArchInfo;
import kd.bos.bal.business.consumer.TxMsg;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.bal.common.TxInfo;
import kd.bos.biz.balance.engine.IBalanceUpdate;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.IBalance;
import kd.bos.biz.balance.model.IBalanceUpdatePlugin;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BalEngine implements IBalanceUpdate {

    /**
     * True when detail rows and the balance update share one transaction (syncUpdate); it also
     * forces read types to "0" and is written into each detail row's sync column as "1" or "0".
     */
    private final boolean sync;
    /**
     * Whether ctx.getOp() is a forward operation for the rule; when false no bill data is loaded,
     * only old detail rows are processed, and plugins get beforeRollback instead of beforeUpdate.
     */
    private final boolean forwardOp;
    private final UpdateRule rule;
    private final BalanceTB balanceTB;
    private final UpdateCtx ctx;
    private final boolean notifyUpdating;
    private final boolean ignoreCover4Zero;
    /**
     * Holds the bill data (forward ops only), is replaced in handleData by the join with old
     * detail rows or by the old rows alone, then is iterated once by createTempSpData and closed
     * by close().
     */
    private DataSet data;

    /**
     * Detail rows buffered before executeBatch inserts them; also caps the initial size of that
     * buffer.
     */
    private final int engineAddSpBatch;
    /**
     * Once new keys plus old keys collected reach this count, tryCreateBalRecord makes sure their
     * balance records exist and both sets are emptied.
     */
    private final int engineAddBalBatch;
    private final boolean engineDistinctEntryId;

    /**
     * End period for a period record whose key has no later record, so its range stays open-ended.
     */
    private static final int END_PER = 999999;
    /**
     * Lazily built map of the values every detail row shares; getDefaultParams explains how it is
     * reused.
     */
    private Map<String, Object> defaultParam;

    private final boolean checkSpCount;
    /**
     * Detail rows actually inserted after archive filtering; zero lets beforeJoinUpdate and
     * afterUpdate skip the plugins when checkSpCount is set.
     */
    private int spDataCount;
    private final boolean checkKeyColArchive;
    /**
     * Set once any detail row lowers a quantity (an OUT column rising or another column falling);
     * passed to plugins and never reset.
     */
    private boolean generatedDecreaseQty;

    private String cacheKey4KeyCol;
    /**
     * Bills whose rows were dropped for lying in archived periods; non-null only after
     * setSpDataArchInfo applied a period limit, and logged as a warning after createTempSpData.
     */
    private Set<Object> archBills;
    private BalanceUpdateArgs args;
    /**
     * Global id of this run, stored in TxInfo, in each T_BAL_UPDATING row, as the updatetime of
     * every detail row and in the plugin args.
     */
    private final long txId;
    private List<IBalanceUpdatePlugin> plugins;
    private final String modifyTimeCol;
    private final Date now;
    /**
     * Period limit from SpDataArchInfo; a row with a period above zero but below it is skipped.
     * Zero turns the check off.
     */
    private int limitPer;
    /**
     * Archive limit id used by filterArchPeriod; zero or less turns off filtering of period-0
     * rows.
     */
    private long limitPerBalId;

    public long getTxId() {
        return txId;
    }

    public boolean isSync() {
        return sync;
    }

    public int getSpDataCount() {
        return spDataCount;
    }

    /**
     * Milliseconds spent in plugin callbacks, summed by beforeUpdate, beforeJoinUpdate and
     * afterUpdate.
     */
    private long pluginUseTime = 0;

    long getPluginUseTime() {
        return pluginUseTime;
    }

    private Set<String> balQtyCol;
    private Set<String> outQtyCol;

    /**
     * Picks sync or async from the forced type and the table setting, and copies per-table
     * settings from BalConfig; a forceXDB setting presets enableXDBFlag to 1 so isEnableXDB never
     * asks whether the table is sharded.
     */
    public BalEngine(UpdateCtx ctx, UpdateRule rule) {
        this.ctx = ctx;
        this.rule = rule;
        this.balanceTB = this.rule.getBalanceTB();

        this.forwardOp = rule.isForwardOp(ctx.getOp());
        if (forwardOp) {
            // Non-forward ops leave data null here; handleData fills it from the old detail rows.
            this.data = BalEngineUtil.getData(rule, ctx.getBillIds(), ctx.getEntryIds(), ctx.isEnableUpdatedFs());
        }

        int force = ctx.getForceType();
        // 1 forces sync, 2 forces async, otherwise the balance table decides
        this.sync = force == 1 || (force != 2 && balanceTB.isSyncUpdate());
        this.txId = DB.genGlobalLongId();

        BalConfig cfg = BalConfig.loadBalConfig(balanceTB.getName());
        this.engineAddSpBatch = cfg.getEngineAddSpBatch();
        this.engineAddBalBatch = cfg.getEngineAddBalBatch();
        this.engineDistinctEntryId = cfg.isEngineDistinctEntryId();
        this.ignoreCover4Zero = cfg.isIgnoreCover4Zero();
        this.notifyUpdating = cfg.isNotityUpdating4Op();
        this.checkSpCount = cfg.isCheckSpCount();
        if (cfg.isForceXDB()) {
            this.enableXDBFlag = 1;
        }
        BalLogUtil.info("BalEngine created isReCal = " + ctx.isReCalMode());
        this.modifyTimeCol = balanceTB.getModifyTimeCol();
        this.now = new Date();
        // Without the cache setting cacheKey4KeyCol stays null and is passed to KeyColCache as is.
        if (cfg.isUseCache4Keycol()) {
            this.cacheKey4KeyCol = KeyColCache.buildCacheKey(balanceTB.getName());
        }
        // Only real-balance tables collect old keys, to confirm their records still exist or can
        // be restored from the archive table.
        this.checkKeyColArchive = balanceTB.isRealBal();
    }

    /**
     * Turns on period-archive filtering only for period balance tables archived by period;
     * otherwise limitPer and limitPerBalId stay zero and archBills stays null, which is why
     * isPeriodArchive and filterArchPeriod run only behind those limits.
     */
    void setSpDataArchInfo(SpDataArchInfo info) {
        if (balanceTB.isPerBal() && info != null && info.isArchByPeriod()) {
            this.limitPerBalId = info.getLimitId();
            this.limitPer = info.getLimitPer();
            this.archBills = new HashSet<>();
        }
    }

    /**
     * Recalculation path: registers the bills, builds the joined data and writes detail rows in
     * their own transaction, calling neither plugins nor BalEngineUtil.syncUpdateBal.
     */
    @Override
    public void doReCal() {
        BalLogUtil.info("BalEngine.doReCal start, limitPer = {}, limitPerBalId = {}", limitPer, limitPerBalId);
        applyUpdate();
        handleData();
        createTempSpDataInTx("DO_RE_CAL");
    }

    /**
     * Writes detail rows in a new transaction and records the outcome in the TxInfo registered by
     * applyUpdate: status 2 after commit, 3 after rollback, with the error rethrown.
     */
    private void createTempSpDataInTx(String txFlag) {
        try (TXHandle tx = TX.requiresNew(txFlag)) {
            try {
                createTempSpData();
                ctx.getTxInfo().get(txId).setStatus(2);
            } catch (Throwable t) {
                tx.markRollback();
                ctx.getTxInfo().get(txId).setStatus(3);
                throw t;
            }
        }
    }

    /**
     * applyUpdate must run first so the TxInfo for txId exists before syncUpdate or asyncUpdate
     * set its status.
     */
    @Override
    public void doUpdate() {
        BalLogUtil.info("BalEngine.doUpdate start, limitPer = {}, limitPerBalId = {}", limitPer, limitPerBalId);
        applyUpdate();
        if (sync) {
            syncUpdate();
        } else {
            asyncUpdate();
        }
    }

    /**
     * Registers this run under txId in ctx and builds one T_BAL_UPDATING row per bill, each with
     * its own generated id but the same txId, rule, user, instance and op flag; a unique-key clash
     * on insert means another run already holds one of these bills.
     */
    private void applyUpdate() {
        BalLogUtil.info("BalEngine.applyUpdate start");
        ctx.getTxInfo().put(txId, new TxInfo(txId, rule, sync));
        int opFlag = ctx.getXdbFlag();
        Date now = new Date();
        long userId = RequestContext.getOrCreate().getCurrUserId();
        Set<Object> billIds = ctx.getBillIds();
        List<Object[]> billParams = new ArrayList<>(billIds.size());
        String ruleId = rule.getId();
        String billName = rule.getEntityNumber();
        String instanceId = Instance.getInstanceId();
        // One id per bill, generated in a single call and used in iteration order through i.
        long[] ids = DB.genGlobalLongIds(billIds.size());
        int i = 0;
        String db = ctx.getBillType().getDBRouteKey();
        String app = ctx.getBillType().getAppId();
        for (Object billId : billIds) {
            // Values follow the INSERT column order in tryAddUpdating: id, bill, db route, app,
            // balance, rule, entity, time, txId, user, instance, op flag.
            billParams.add(new Object[] {ids[i++], billId, db, app, rule.getBalanceNo(), ruleId, billName, now, txId, userId, instanceId, opFlag});
        }
        doAddUpdating(billParams);
    }

    /**
     * With notifyUpdating off, the first insert is already the final try and a clash ends in
     * throwUpdatingMsg. With it on, a clash returns false, tryHandleValidTx processes the
     * transactions holding those bills, and the insert is tried once more as the final attempt.
     */
    private void doAddUpdating(List<Object[]> billParams) {
        if (!tryAddUpdating(billParams, !notifyUpdating)) {
            tryHandleValidTx();
            tryAddUpdating(billParams, true);
        }
    }

    /**
     * Collects the transaction ids of updating rows for this rule and these bills and passes them
     * to BalEngineUtil.handleTxMsg with invalid ones skipped; any failure is only logged, leaving
     * the final insert attempt to decide.
     */
    private void tryHandleValidTx() {
        BalLogUtil.info("BalEngine.tryHandleValidTx start");
        try {
            String sql = "SELECT FTXID FROM T_BAL_UPDATING"
                    + " WHERE FRULEID = '" + rule.getId() + "'"
                    + " AND FBILLID " + QFUtil.getIdsFilter(ctx.getBillIds());
            Set<Long> txIds = new HashSet<>(100);
            try (DataSet data = DB.queryDataSet("tryHandleValidTx", IBalance.BAL_DB, sql)) {
                int idx = data.getRowMeta().getFieldIndex("FTXID");
                for (Row row : data) {
                    txIds.add(row.getLong(idx));
                }
            }
            TxMsg txMsg = new TxMsg(balanceTB, DBRoute.of(ctx.getBillType().getDBRouteKey()), txIds);
            txMsg.setSkipInvalidTxs(true);
            BalEngineUtil.handleTxMsg(txMsg);
        } catch (Throwable t) {
            BalLogUtil.saveError("BalEngine", null, "tryHandleValidTx", t);
        }
    }

    /**
     * Inserts the updating rows in a new transaction. A unique-key error rolls it back and either
     * returns false on the first try or calls throwUpdatingMsg on the final one; any other error
     * is rethrown after rollback.
     */
    private boolean tryAddUpdating(List<Object[]> billParams, boolean isRetry) {
        BalLogUtil.info("BalEngine.tryAddUpdating start : isRetry = " + isRetry);
        try (TXHandle tx = TX.requiresNew("APPLY_UPDATE")) {
            try {
                DB.executeBatch(IBalance.BAL_DB,
                        "INSERT INTO T_BAL_UPDATING (FID,FBILLID,FDB,FAPP,FBAL,FRULEID,FBILLENTITY,FCREATETIME,FTXID,FCREATERID,FINSTANCEID,FOPFLAG) VALUES (?,?,?,?,?,?,?,?,?,?,?,?) ",
                        billParams);
                return true;
            } catch (Throwable t) {
                tx.markRollback();
                if (BalLogUtil.isUniqueError(t)) {
                    if (isRetry) {
                        BalEngineUtil.throwUpdatingMsg(ctx, false);
                    } else {
                        return false;
                    }
                } else {
                    throw t;
                }
            }
        }
        return true;
    }

    /**
     * Plugin hooks, the join, detail-row writing and BalEngineUtil.syncUpdateBal share one new
     * transaction, so a failure in any step rolls all of them back and marks TxInfo status 3.
     */
    private void syncUpdate() {
        BalLogUtil.info("BalEngine.syncUpdate start");
        try (TXHandle tx = TX.requiresNew("SYNC_UPDATE")) {
            try {
                beforeUpdate();
                handleData();
                createTempSpData();
                beforeJoinUpdate();
                BalEngineUtil.syncUpdateBal(rule.getBalanceTB(), txId);
                afterUpdate();
                ctx.getTxInfo().get(txId).setStatus(2);
            } catch (Throwable t) {
                tx.markRollback();
                ctx.getTxInfo().get(txId).setStatus(3);
                throw t;
            }
        }
    }

    /**
     * Only the detail-row writing runs in a transaction here; the plugin hooks run outside it and
     * BalEngineUtil.syncUpdateBal is not called, so the rows keep sync "0".
     */
    private void asyncUpdate() {
        BalLogUtil.info("BalEngine.asyncUpdate start");
        beforeUpdate();
        handleData();
        createTempSpDataInTx("ASYNC_UPDATE");
        beforeJoinUpdate();
        afterUpdate();
    }

    /**
     * Walks the joined rows once and turns each into detail rows: new side only, old side only, or
     * both compared. Keys are gathered for balance-record creation and flushed every
     * engineAddBalBatch keys, detail rows are inserted every engineAddSpBatch rows, and both
     * remainders are flushed after the data set is closed.
     */
    private void createTempSpData() {
        Map<String, Key> keyMap = new HashMap<>(128);
        // Sized to 1 when old keys are never collected, since only real-balance tables add to it.
        Set<String> oldKeys = new HashSet<>(checkKeyColArchive ? 128 : 1);
        // Assumes about 50 rows per bill, capped by the batch size: 3 bills with a batch of 1000
        // start at 150.
        int initSize = Math.min(ctx.getBillIds().size() * 50, engineAddSpBatch);
        List<Object[]> spRecords = new ArrayList<>(initSize);
        String insertSql = balanceTB.getInsertSql();
        for (Row row : data) {
            // A non-null entry id on each side tells whether the bill still has the entry and
            // whether an earlier detail row exists for it; the full join in handleData leaves the
            // missing side null.
            boolean hasNewData = row.getLong("entryid") != null;
            boolean hasOldData = row.getLong(balanceTB.toOldSpCol("entryid")) != null;
            if (limitPer > 0 && isPeriodArchive(row, hasNewData, hasOldData)) {
                continue;
            }
            if (hasNewData && !hasOldData) {
                handleNewSpData(row, keyMap, spRecords);
            } else if (!hasNewData && hasOldData) {
                handleOldSpData(row, spRecords, oldKeys);
            } else {
                contrastSpData(row, keyMap, spRecords, oldKeys);
            }
            // Old and new keys count together toward the batch limit.
            if (keyMap.size() + oldKeys.size() >= engineAddBalBatch) {
                tryCreateBalRecord(keyMap, oldKeys);
                keyMap.clear();
                oldKeys.clear();
            }
            if (spRecords.size() >= engineAddSpBatch) {
                executeBatch(insertSql, spRecords);
                spRecords.clear();
            }
        }
        // data is closed here, so it cannot be walked again by this instance; remaining keys and
        // rows are flushed afterwards.
        close();
        if (keyMap.size() + oldKeys.size() > 0) {
            tryCreateBalRecord(keyMap, oldKeys);
        }
        keyMap = null;
        if (!spRecords.isEmpty()) {
            executeBatch(insertSql, spRecords);
        }
        afterCreateTempSpData();
    }

    private void afterCreateTempSpData() {
        if (archBills != null && !archBills.isEmpty()) {
            BalLogUtil.saveWarn("BalEngine", String.format("rule = %s, bills = %s", rule.getId(), archBills), "afterCreateTempSpData", "hasArchBills");
        }
    }

    /**
     * Returns true and records the bill when the new side, checked first, or the old side has a
     * period above zero but below limitPer. With limitPer 202306, period 202305 is skipped while
     * 202306 and 0 pass; period-0 rows are left to filterArchPeriod.
     */
    private boolean isPeriodArchive(Row row, boolean hasNewData, boolean hasOldData) {
        String periodCol = balanceTB.getPeriodCol();
        if (hasNewData) {
            int period = row.getInteger(periodCol);
            if (period > 0 && period < limitPer) {
                archBills.add(row.get("billid"));
                return true;
            }
        }
        if (hasOldData) {
            int period = row.getInteger(balanceTB.toOldSpCol(periodCol));
            if (period > 0 && period < limitPer) {
                archBills.add(row.get(balanceTB.toOldSpCol("billid")));
                return true;
            }
        }
        return false;
    }

    /**
     * Every insert goes through filterArchPeriod, so spDataCount counts only rows written to the
     * balance table's route.
     */
    private void executeBatch(String insertSql, List<Object[]> updateDetail) {
        updateDetail = filterArchPeriod(updateDetail);
        if (!updateDetail.isEmpty()) {
            this.spDataCount += updateDetail.size();
            DB.executeBatch(balanceTB.getDbRoute(), insertSql, updateDetail);
        }
    }

    /**
     * Drops period-0 rows whose keycol is still in keycols4Per0 after
     * BalEngineUtil.filterArchKeycol for limitPerBalId, records their bills in archBills, then
     * drops every other row of this batch with the same entry id, so both sides of an entry go
     * together. Example: entry 7 has a new row with period 0 and key K left in the set plus an old
     * row with period 202305; both are removed.
     */
    private List<Object[]> filterArchPeriod(List<Object[]> params) {
        if (this.limitPerBalId <= 0) {
            return params;
        }
        Set<String> keycols4Per0 = new HashSet<>(8);
        List<String> cols = balanceTB.getInsertCols();
        int idxPeriod = cols.indexOf(balanceTB.getPeriodCol());
        int idxKey = cols.indexOf("keycol");
        for (Object[] param : params) {
            if ((int) param[idxPeriod] == 0) {
                keycols4Per0.add((String) param[idxKey]);
            }
        }
        BalEngineUtil.filterArchKeycol(keycols4Per0, balanceTB, limitPerBalId);
        if (keycols4Per0.isEmpty()) {
            return params;
        }
        int idxBillId = cols.indexOf("billid");
        int idxEntryId = cols.indexOf("entryid");
        List<Object[]> newParams = new ArrayList<>(params.size() - keycols4Per0.size());
        Set<Object> tempEntryIds = new HashSet<>(8);
        for (Object[] param : params) {
            if ((int) param[idxPeriod] == 0 && keycols4Per0.contains(param[idxKey])) {
                archBills.add(param[idxBillId]);
                tempEntryIds.add(param[idxEntryId]);
                continue;
            }
            newParams.add(param);
        }
        if (!tempEntryIds.isEmpty()) {
            newParams = newParams.stream().filter(p -> !tempEntryIds.contains(p[idxEntryId])).collect(Collectors.toList());
        }
        return newParams;
    }

    /**
     * Returns "1" when any cover column differs between the new and old side (two nulls count as
     * equal), otherwise "0".
     */
    private String calCoverType(Row row) {
        for (String coverCol : balanceTB.getCoverCols()) {
            if (!Objects.equals(row.get(coverCol), row.get(balanceTB.toOldSpCol(coverCol)))) {
                return "1";
            }
        }
        return "0";
    }

    /**
     * Handles an entry present on both sides. With an unchanged key it writes a pair of rows under
     * the old key, but only when some quantity sum is non-zero or a cover column changed. With a
     * changed key it writes a new row for the new key and a separate old-side row.
     */
    private void contrastSpData(Row row, Map<String, Key> keyMap, List<Object[]> spRecords, Set<String> oldKeys) {
        Key key = BalEngineUtil.calKey(row, rule.getUpdateKeyCol());
        String oldKey = row.getString(balanceTB.toOldSpCol("keycol"));
        if (BalInnerUtil.isTheSameKey(balanceTB, key.getkeyStr(), oldKey, row)) {
            String readType = calReadType(row);
            String coverType = calCoverType(row);
            // No quantity change and no cover change means the entry is unchanged, so nothing is
            // written; a cover-only change gets read type "0".
            if (readType == null && "0".equals(coverType)) {
                return;
            } else if (readType == null) {
                readType = "0";
            } else if (sync) {
                readType = "0";
            }
            // The new-side row keeps the old key string, so both rows of the pair point at the
            // same balance record; the old-side row never carries a cover change.
            Map<String, Object> params = getNewSpData(row, oldKey);
            params.put("movetype", "1");
            params.put("coverflag", coverType);
            params.put("readtype", readType);
            spRecords.add(BalEngineUtil.parseParams(params, balanceTB.getInsertCols()));
            params = getOldSpData(row);
            params.put("movetype", "0");
            params.put("coverflag", "0");
            params.put("readtype", readType);
            spRecords.add(BalEngineUtil.parseParams(params, balanceTB.getInsertCols()));
            // Old keys already queued in keyMap for creation are not checked again.
            if (checkKeyColArchive && !keyMap.containsKey(oldKey)) {
                oldKeys.add(oldKey);
            }
        } else {
            handleNewSpData(row, keyMap, key, spRecords);
            handleOldSpData(row, spRecords, oldKeys);
        }
    }

    /**
     * Adds the new and old value of each balance quantity column; zero sums are ignored. The first
     * non-zero sum that lowers stock (OUT column positive, other column negative) returns "1" and
     * sets generatedDecreaseQty; otherwise "0" if any sum was non-zero, or null if all were zero.
     * Example: a non-OUT column with new 5 and old -8 sums to -3, giving "1".
     */
    private String calReadType(Row row) {
        String type = null;
        Set<String> outQtyCols = getOutQtyCols();
        for (String qtyCol : getBalQtyCols()) {
            int compare = row.getBigDecimal(qtyCol).add(row.getBigDecimal(balanceTB.toOldSpCol(qtyCol))).compareTo(BigDecimal.ZERO);
            if (compare == 0) {
                continue;
            }
            boolean contains = outQtyCols.contains(qtyCol);
            if (contains && compare > 0 || !contains && compare < 0) {
                generatedDecreaseQty = true;
                return "1";
            }
            type = "0";
        }
        return type;
    }

    /**
     * Sync runs still record a decrease in generatedDecreaseQty but always return "0"; async runs
     * return "1" for a decrease.
     */
    private String calReadType(Map<String, Object> params, Set<String> qtyCols) {
        if (sync) {
            if (!generatedDecreaseQty && isDecreaseQty(params, qtyCols)) {
                generatedDecreaseQty = true;
            }
            return "0";
        }
        boolean result = isDecreaseQty(params, qtyCols);
        if (result) {
            generatedDecreaseQty = true;
        }
        return result ? "1" : "0";
    }

    /**
     * True as soon as one listed column lowers stock: an OUT column above zero or any other column
     * below zero; zero never counts.
     */
    private boolean isDecreaseQty(Map<String, Object> params, Set<String> qtyCols) {
        Set<String> outQtyCols = getOutQtyCols();
        for (String qtyCol : qtyCols) {
            int flag = ((BigDecimal) params.get(qtyCol)).compareTo(BigDecimal.ZERO);
            boolean contains = outQtyCols.contains(qtyCol);
            if (contains && flag > 0 || !contains && flag < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the old side as its own row with read type from its quantities, and queues its key
     * for the existence check on real-balance tables.
     */
    private void handleOldSpData(Row row, List<Object[]> spRecords, Set<String> oldKeys) {
        Map<String, Object> params = getOldSpData(row);
        params.put("movetype", "0");
        params.put("coverflag", "0");
        params.put("readtype", calReadType(params, getBalQtyCols()));
        spRecords.add(BalEngineUtil.parseParams(params, balanceTB.getInsertCols()));
        if (checkKeyColArchive) {
            oldKeys.add(row.getString(balanceTB.toOldSpCol("keycol")));
        }
    }

    /**
     * Fills the shared default map from the old-side columns, reusing the old row's id and, for
     * period tables, its period.
     */
    private Map<String, Object> getOldSpData(Row row) {
        Map<String, Object> params = getDefaultParams();
        params.put("id", row.get(balanceTB.toOldSpCol("id")));
        if (balanceTB.isPerBal()) {
            String periodCol = balanceTB.getPeriodCol();
            params.put(periodCol, row.getInteger(balanceTB.toOldSpCol(periodCol)));
        }
        params.put("keycol", row.getString(balanceTB.toOldSpCol("keycol")));
        params.put("billno", row.get(balanceTB.toOldSpCol("billno")));
        params.put("entryseq", row.getInteger(balanceTB.toOldSpCol("entryseq")));
        params.put("billid", row.get(balanceTB.toOldSpCol("billid")));
        params.put("entryid", row.get(balanceTB.toOldSpCol("entryid")));
        for (String col : getBalQtyCols()) {
            params.put(col, row.getBigDecimal(balanceTB.toOldSpCol(col)));
        }
        for (String col : balanceTB.getCoverCols()) {
            params.put(col, row.get(balanceTB.toOldSpCol(col)));
        }
        return params;
    }

    /**
     * Computes the key from the rule's update key columns before delegating.
     */
    private void handleNewSpData(Row row, Map<String, Key> keyMap, List<Object[]> spRecords) {
        Key key = BalEngineUtil.calKey(row, rule.getUpdateKeyCol());
        handleNewSpData(row, keyMap, key, spRecords);
    }

    /**
     * Queues the key for balance-record creation and writes the new-side row. Period tables queue
     * it as "<period>_<key>" so tryCreatePerBal can group by period, while the detail row keeps
     * the plain key. Read type is taken over the rule's occ columns, not over all balance columns.
     */
    private void handleNewSpData(Row row, Map<String, Key> keyMap, Key key, List<Object[]> spRecords) {
        key.setRddColValues(getRddColValues(row));
        String keyStr = balanceTB.isPerBal() ? calPeriodKey(key.getkeyStr(), row.getInteger(balanceTB.getPeriodCol())) : key.getkeyStr();
        keyMap.put(keyStr, key);
        Map<String, Object> params = getNewSpData(row, key.getkeyStr());
        params.put("movetype", "1");
        params.put("coverflag", "1");
        params.put("readtype", calReadType(params, rule.getOccCol4Update()));
        spRecords.add(BalEngineUtil.parseParams(params, balanceTB.getInsertCols()));
    }

    /**
     * Fills the shared default map from the new-side columns, with a freshly generated id and the
     * given key string.
     */
    private Map<String, Object> getNewSpData(Row row, String keyColVal) {
        Map<String, Object> params = getDefaultParams();
        params.put("id", DB.genGlobalLongId());
        if (balanceTB.isPerBal()) {
            String periodCol = balanceTB.getPeriodCol();
            params.put(periodCol, row.getInteger(periodCol));
        }
        params.put("keycol", keyColVal);
        params.put("billno", row.get("billno"));
        params.put("entryseq", row.getInteger("entryseq"));
        params.put("billid", row.get("billid"));
        params.put("entryid", row.get("entryid"));
        for (String col : getBalQtyCols()) {
            params.put(col, row.getBigDecimal(col));
        }
        for (String col : balanceTB.getCoverCols()) {
            params.put(col, row.get(col));
        }

        return params;
    }

    /**
     * Builds the fixed values once. The returned map is the cached defaultParam itself, not a new
     * map, so each getNewSpData or getOldSpData call overwrites the previous row's entries; every
     * caller turns it into an array with parseParams before the next call.
     */
    private Map<String, Object> getDefaultParams() {
        if (defaultParam == null) {
            defaultParam = new HashMap<>(16);
            defaultParam.put("billname", ctx.getEntityNumber());
            defaultParam.put("updatetime", txId);
            defaultParam.put("updatetype", rule.getUpdateType());
            defaultParam.put("updaterule", rule.getId());
            defaultParam.put("status", "A");
            defaultParam.put("isnew", "1");
            defaultParam.put("sync", sync ? "1" : "0");
        }
        return defaultParam;
    }

    /**
     * Returns null when the rule has no rdd columns; putRddColValue then sets nothing.
     */
    private Map<String, Object> getRddColValues(Row row) {
        Set<String> cols = rule.getRddCol4Update();
        if (cols.isEmpty()) {
            return null;
        }
        Map<String, Object> result = new HashMap<>(cols.size());
        for (String col : cols) {
            result.put(col, row.get(col));
        }
        return result;
    }

    // key format: "<period>_<dimension key>", split again by unCalPeriodKey
    private String calPeriodKey(String dimKey, int period) {
        return period + "_" + dimKey;
    }

    /**
     * Builds the rows createTempSpData walks. Forward ops full-join bill data with the earlier
     * detail rows on bill id and entry id, keeping every column of both; other ops use only the
     * earlier rows plus a null entryid column, so each row counts as old-only and yields an
     * old-side row.
     */
    private void handleData() {
        DataSet oldSpData = BalEngineUtil.queryOldSpData(rule, ctx.getBillIds(), ctx.getEntryIds());
        // Both sets are filtered by IgnoreCoverFilterFunc over their own quantity column indexes;
        // the bill-side indexes stay -1 when there is no bill data.
        if (ignoreCover4Zero) {
            String[] qtyCols = getBalQtyCols().toArray(new String[0]);
            int[] qtyColIdxs = new int[qtyCols.length];
            int[] oldQtyColIdxs = new int[qtyCols.length];
            RowMeta oldRowMeta = oldSpData.getRowMeta();
            RowMeta rowMeta = forwardOp ? data.getRowMeta() : null;
            int len = qtyCols.length;
            for (int i = 0; i < len; i++) {
                qtyColIdxs[i] = forwardOp ? rowMeta.getFieldIndex(qtyCols[i]) : -1;
                oldQtyColIdxs[i] = oldRowMeta.getFieldIndex(balanceTB.toOldSpCol(qtyCols[i]));
            }
            oldSpData = oldSpData.filter(new IgnoreCoverFilterFunc(oldQtyColIdxs));
            if (forwardOp) {
                data = data.filter(new IgnoreCoverFilterFunc(qtyColIdxs));
            }
        }
        if (forwardOp) {
            JoinDataSet joinData = data.fullJoin(oldSpData)
                    .on("billid", balanceTB.toOldSpCol("billid"))
                    .on("entryid", balanceTB.toOldSpCol("entryid"));
            data = joinData
                    .select(data.getRowMeta().getFieldNames(), oldSpData.getRowMeta().getFieldNames())
                    .finish();
            if (engineDistinctEntryId) {
                data = BalEngineUtil.distinctEntryId(data, "entryid", balanceTB.toOldSpCol("entryid"));
            }
        } else {
            data = oldSpData.addNullField("entryid");
        }
    }

    /**
     * Each of these getters caches its result on first use for the life of the engine.
     */
    private Set<String> getBalQtyCols() {
        return this.balQtyCol != null ? this.balQtyCol : (this.balQtyCol = BalEngineUtil.getBalQtyCols(this.balanceTB));
    }

    private Set<String> getOutQtyCols() {
        return this.outQtyCol != null ? this.outQtyCol : (this.outQtyCol = balanceTB.getColsByDataType(BizDataType.OUT));
    }

    private List<IBalanceUpdatePlugin> getPlugins() {
        return this.plugins != null ? this.plugins : (this.plugins = BalEngineUtil.getTbPlugin(this.balanceTB));
    }

    /**
     * Tries once allowing a retry; a unique-key clash gets one more attempt, which throws
     * KDBizException if it clashes again.
     */
    private void tryCreateBalRecord(Map<String, Key> keyMap, Set<String> oldKeys) {
        boolean needRetry = tryCreateInNewTX(keyMap, oldKeys, true);
        if (needRetry) {
            tryCreateInNewTX(keyMap, oldKeys, false);
        }
    }

    /**
     * Drops keys already known through KeyColCache, creates records for what is left by table
     * kind, and adds the keys to the cache on success. Keys the create step removed from keyMap
     * and oldKeys stay removed for the retry.
     */
    private boolean tryCreateInNewTX(Map<String, Key> keyMap, Set<String> oldKeys, boolean needRetry) {
        KeyColCache.filterByCache(this.cacheKey4KeyCol, keyMap, oldKeys);
        if (keyMap.size() + oldKeys.size() == 0) {
            return false;
        }
        try {
            if (balanceTB.isPerBal()) {
                tryCreatePerBal(keyMap);
            } else {
                tryCreateRealBal(keyMap, oldKeys);
            }
            KeyColCache.addCache(cacheKey4KeyCol, keyMap, oldKeys);
            return false;
        } catch (Throwable t) {
            if (BalLogUtil.isUniqueError(t)) {
                if (needRetry) {
                    return true;
                }
                throw new KDBizException(ResManager.loadKDString("isUniqueError出现了插入相同的余额记录的情况，请业务重新执行操作。", "BalEngine_0", "bos-biz-balance"));
            }
            throw t;
        }
    }

    /**
     * Removes keys that already have a record, restores what it can from the archive table, checks
     * that each remaining old key will be created by a new row, and saves records for the rest of
     * keyMap.
     */
    private void tryCreateRealBal(Map<String, Key> keyMap, Set<String> oldKeys) {
        BalLogUtil.info("BalEngine.tryCreateRealBal start： newkey size = {}, oldkey size = {}", keyMap.size(), oldKeys.size());
        Set<String> allKeys = new HashSet<>(oldKeys);
        allKeys.addAll(keyMap.keySet());
        // One query over old and new keys finds the existing ones; each found key leaves all three
        // sets.
        QFilter fs = new QFilter("keycol", "in", allKeys);
        try (DataSet dbKeys = QueryServiceHelper.queryDataSet("tryCreateRealBal", balanceTB.getName(), "keycol", fs.toArray(), null)) {
            int idx = dbKeys.getRowMeta().getFieldIndex("keycol");
            for (Row row : dbKeys) {
                String keycol = row.getString(idx);
                keyMap.remove(keycol);
                oldKeys.remove(keycol);
                allKeys.remove(keycol);
            }
        }
        if (allKeys.isEmpty()) {
            BalLogUtil.info("BalEngine.tryCreateRealBal no key need create");
            return;
        }
        // Restored keys need neither creation nor the old-key check.
        Set<String> reBuildKeys = reBuildFromArchive(allKeys);
        for (String key : reBuildKeys) {
            keyMap.remove(key);
            oldKeys.remove(key);
        }
        checkOldKeycol(oldKeys, keyMap);
        doCreateRealBal(keyMap);
    }

    /**
     * An old key with no record, no archive copy and no new row creating it cannot be updated:
     * normal runs throw KDBizException, recalculation only logs the keys. Example: old keys {A, B}
     * with B in keyMap leaves A alone to report.
     */
    private void checkOldKeycol(Set<String> oldKeys, Map<String, Key> keyMap) {
        if (!oldKeys.isEmpty()) {
            oldKeys.removeAll(keyMap.keySet());
            if (!oldKeys.isEmpty()) {
                String msg = ResManager.loadKDString("余额记录不存在，且不能自动恢复，不能执行余额更新操作。", "BalEngine_1", "bos-biz-balance");
                if (!ctx.isReCalMode()) {
                    BalLogUtil.warn(msg + "oldKeys=" + oldKeys);
                    throw new KDBizException(msg);
                } else {
                    BalLogUtil.saveWarn("BalEngine", rule.getRuleNo(), "checkOldKeycol", msg + "oldKeys=" + oldKeys);
                }
            }
        }
    }

    /**
     * Builds one record per queued key from its column and rdd values, with a new id and the
     * modify time; sorting by keycol gives every save the same key order.
     */
    private void doCreateRealBal(Map<String, Key> keyMap) {
        if (keyMap.isEmpty()) {
            return;
        }
        DynamicObject[] records = new DynamicObject[keyMap.size()];
        int index = 0;
        long[] globalLongIds = DB.genGlobalLongIds(keyMap.size());
        for (Key tempKey : keyMap.values()) {
            records[index] = BusinessDataServiceHelper.newDynamicObject(balanceTB.getName());
            for (Map.Entry<String, Object> values : tempKey.getColValues().entrySet()) {
                records[index].set(values.getKey(), values.getValue());
            }
            putRddColValue(records[index], tempKey);
            records[index].set("id", globalLongIds[index]);
            records[index].set("keycol", tempKey.getkeyStr());
            if (this.modifyTimeCol != null) {
                records[index].set(modifyTimeCol, this.now);
            }
            index++;
        }
        Arrays.sort(records, (a, b) -> a.getString("keycol").compareTo(b.getString("keycol")));
        saveRecordInTx(records, "doCreateRealBal");
    }

    /**
     * Saves in a new transaction, rolling back and rethrowing on any failure.
     */
    private void saveRecordInTx(DynamicObject[] records, String txFlag) {
        try (TXHandle tx = TX.requiresNew(txFlag)) {
            try {
                SaveServiceHelper.save(records);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Loads archived copies of the keys; if any exist, saves them back without changing their
     * modify date and deletes them from the backup table in one new transaction, returning the
     * restored keys. Any failure is logged and an empty set returned, so those keys count as
     * missing: old ones then fail checkOldKeycol and new ones are created afresh.
     */
    private Set<String> reBuildFromArchive(Set<String> allKeys) {
        BalLogUtil.info("BalEngine.reBuildFromArchive start allKeys size = " + allKeys.size());
        try {
            Map<String, DynamicObject> records = BalRecordSplitManager.loadBalBackRecordByKeycol(balanceTB, allKeys);
            Set<String> keySet = records.keySet();
            if (!records.isEmpty()) {
                String delSql = "DELETE FROM " + balanceTB.getColBackTb() + " WHERE FKEYCOL " + QFUtil.getIdsFilter(keySet, true);
                try (TXHandle tx = TX.requiresNew("reBuildFromArchive")) {
                    try {
                        OperateOption option = OperateOption.create();
                        option.setVariableValue("updateModifyDate", "false");
                        SaveServiceHelper.save(records.values().toArray(new DynamicObject[0]), option);
                        DB.execute(balanceTB.getDbRoute(), delSql);
                    } catch (Throwable t) {
                        tx.markRollback();
                        throw t;
                    }
                }
                return keySet;
            }
        } catch (Throwable t) {
            BalLogUtil.saveError("BalEngine", "allKeys size = " + allKeys.size(), "reBuildFromArchive", t);
        }
        return Collections.emptySet();
    }

    /**
     * -1 means not yet known; 1 or 0 is cached by the first isEnableXDB call unless the
     * constructor preset 1.
     */
    private int enableXDBFlag = -1;

    private boolean isEnableXDB() {
        if (enableXDBFlag == -1) {
            enableXDBFlag = DB.isSharded(balanceTB.getTb()) ? 1 : 0;
        }
        return enableXDBFlag == 1;
    }

    /**
     * Groups the "<period>_<key>" strings by period in ascending order and creates records one
     * period at a time, so earlier periods are done before later ones.
     */
    private void tryCreatePerBal(Map<String, Key> keyMap) {
        BalLogUtil.info("BalEngine.tryCreatePerBal start");
        TreeMap<Integer, Set<String>> periodGroup = new TreeMap<>();
        for (String keyStr : keyMap.keySet()) {
            String[] periodKey = unCalPeriodKey(keyStr);
            String key = periodKey[1];
            int period = Integer.parseInt(periodKey[0]);
            periodGroup.computeIfAbsent(period, k -> new HashSet<>()).add(key);
        }
        for (Map.Entry<Integer, Set<String>> entry : periodGroup.entrySet()) {
            tryCreateSinglePeriod(entry.getKey(), entry.getValue(), keyMap);
        }
    }

    /**
     * Splits at the first underscore only, so the key part may hold underscores: "202305_A_B"
     * gives "202305" and "A_B".
     */
    private String[] unCalPeriodKey(String key) {
        int index = key.indexOf("_");
        return new String[] {key.substring(0, index), key.substring(index + 1)};
    }

    /**
     * Keeps only keys with no record starting at this period and returns early if none. Keys go
     * through lockUpdate inside a transaction flagged for rollback, so its work is undone on
     * close, while records are written by the separate inner transaction; forceUnLockUpdate runs
     * even on failure.
     */
    private void tryCreateSinglePeriod(int period, Set<String> keySet, Map<String, Key> keyMap) {
        List<String> keys = filterExist(period, keySet);
        if (keys == null) {
            return;
        }
        BalLogUtil.info("BalEngine.tryCreateSinglePeriod start: period = " + period + " keySize = " + keySet.size());
        List<Object[]> lockParams = buildLockParams(keys);
        try (TXHandle lockTx = TX.requiresNew("tryCreateSinglePeriod").setRollback(true)) {
            BalEngineUtil.lockUpdate(balanceTB, lockParams);
            createSinglePeriodInTx(period, keys, keyMap);
        } finally {
            BalEngineUtil.forceUnLockUpdate(balanceTB);
        }
    }

    /**
     * Commits the created records independently of the rollback-flagged lock transaction around
     * it.
     */
    private void createSinglePeriodInTx(int period, List<String> keys, Map<String, Key> keyMap) {
        try (TXHandle tx = TX.requiresNew("tryCreateSinglePeriod")) {
            try {
                createSinglePeriod(period, keys, keyMap);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Each keycol becomes a one-value parameter row for lockUpdate, in the sorted order
     * filterExist returned.
     */
    private List<Object[]> buildLockParams(List<String> keys) {
        List<Object[]> lockParams = new ArrayList<>(keys.size());
        for (String keycol : keys) {
            lockParams.add(new Object[] {keycol});
        }
        return lockParams;
    }

    /**
     * Removes from the given set, which it changes, the keys already having a record at exactly
     * this period, and returns the rest sorted, or null if none remain.
     */
    private List<String> filterExist(int period, Set<String> keys) {
        QFilter fs = new QFilter(balanceTB.getPeriodCol(), "=", period);
        fs.and("keycol", "in", keys);
        try (DataSet keyData = QueryServiceHelper.queryDataSet("filterExist",
                balanceTB.getName(), "keycol", fs.toArray(), null)) {
            int keyIdx = keyData.getRowMeta().getFieldIndex("keycol");
            for (Row row : keyData) {
                keys.remove(row.getString(keyIdx));
            }
        }
        if (keys.isEmpty()) {
            return null;
        }
        List<String> notExistKeys = new ArrayList<>(keys);
        Collections.sort(notExistKeys);
        return notExistKeys;
    }

    /**
     * Creates the record for each key at this period from its records ending after the period,
     * grouped by keycol and passed through PeriodReduceGroup. A row starting at the period needs
     * nothing, a row spanning it is split, and otherwise a new record runs from the period to the
     * start of that row. Keys with no such row get a record from the period to END_PER.
     */
    private void createSinglePeriod(int period, List<String> keys, Map<String, Key> keyMap) {
        Set<String> cols = balanceTB.getColsByDataType(BizDataType.BAL);
        String periodCol = balanceTB.getPeriodCol();
        String endPeriodCol = balanceTB.getEndPeriodCol();
        // keycol is then taken out of the other columns, so copyOtherCols never overwrites the key
        // set by getNewRecord.
        cols.add("id");
        cols.add("keycol");
        cols.add(periodCol);
        cols.add(endPeriodCol);
        Set<String> yearCols = balanceTB.getColsByDataType(BizDataType.YEAR_IN, BizDataType.YEAR_OUT);
        cols.addAll(yearCols);
        Set<String> otherCols = balanceTB.getColsByDataType(BizDataType.COVER, BizDataType.AUX);
        otherCols.remove("keycol");
        cols.addAll(otherCols);
        String selectCols = String.join(",", cols);
        QFilter fs = new QFilter("keycol", "in", keys);
        // Only records whose range ends after the period can cover or follow it.
        fs.and(endPeriodCol, ">", period);
        DataSet datas = null;
        try {
            datas = QueryServiceHelper.queryDataSet("BalEngine.createSinglePeriod",
                    balanceTB.getName(), selectCols, fs.toArray(), null);
            datas = datas.groupBy(new String[] {"keycol"}).reduceGroup(
                    new PeriodReduceGroup(datas.getRowMeta(), periodCol));
            Map<String, DynamicObject> newRecords = new HashMap<>(16);
            Map<String, DynamicObject> splitNewRecords = new HashMap<>(16);
            List<Object[]> updateParams = new ArrayList<>();
            Set<String> notExistKeys = new HashSet<>(keys);
            for (Row row : datas) {
                String key = row.getString("keycol");
                String keyStr = calPeriodKey(key, period);
                notExistKeys.remove(key);
                int startPer = row.getInteger(periodCol);
                int endPer = row.getInteger(endPeriodCol);
                // Already opened at this period; nothing to create.
                if (startPer == period) {
                    continue;
                } else if (startPer < period && period < endPer) {
                    DynamicObject splitRecord = getNewRecord(keyMap.get(keyStr));
                    splitNewRecords.put(key, splitRecord);
                    splitRecord.set(periodCol, period);
                    splitRecord.set(endPeriodCol, row.get(endPeriodCol));
                    copyOtherCols(splitRecord, otherCols, row);
                    // Order matches getUpdatePeriodSQL: modify time, new end period, id of the
                    // record being shortened.
                    Object[] param = new Object[3];
                    param[0] = now;
                    param[1] = period;
                    param[2] = row.get("id");
                    updateParams.add(param);
                    continue;
                }
                // Example: the later record starts at 202308 and period is 202305, so the new
                // record runs 202305..202308; year columns come from that row only when both
                // periods fall in the same year.
                DynamicObject record = getNewRecord(keyMap.get(keyStr));
                newRecords.put(key, record);
                record.set(periodCol, period);
                record.set(endPeriodCol, row.get(periodCol));
                copyOtherCols(record, otherCols, row);
                handleYearCols(period, yearCols, startPer, row, record);
            }
            // Keys with no record ending after the period are open-ended from the period on.
            for (String notExistKey : notExistKeys) {
                DynamicObject record = getNewRecord(keyMap.get(calPeriodKey(notExistKey, period)));
                record.set(periodCol, period);
                record.set(endPeriodCol, END_PER);
                newRecords.put(notExistKey, record);
            }
            saveNewRecords(newRecords);
            saveSplitNewRecords(splitNewRecords, updateParams, period, periodCol, yearCols);
        } finally {
            if (datas != null) {
                datas.close();
            }
        }
    }

    /**
     * Split records and the shortening of old records are written in one new transaction; sharded
     * tables take the delete-and-reinsert path.
     */
    private void saveSplitNewRecords(Map<String, DynamicObject> splitNewRecords,
                                     List<Object[]> updateParams, int period,
                                     String periodCol, Set<String> yearCols) {
        boolean enableXDB = isEnableXDB();
        if (!splitNewRecords.isEmpty()) {
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    if (enableXDB) {
                        handleSplitNewRecords4XDB(splitNewRecords, updateParams, period, periodCol, yearCols);
                    } else {
                        handleSplitNewRecords(splitNewRecords, updateParams, period, periodCol, yearCols);
                    }
                } catch (Throwable e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * Instead of updating in place, copies each old record with every typed column, sets its
     * modify time and end period from the update params, deletes the originals by id and saves the
     * copies under new ids. Each split record's INIT columns and their _bal twins take the old
     * record's _bal value, and year columns follow handleYearCols.
     */
    private void handleSplitNewRecords4XDB(Map<String, DynamicObject> splitNewRecords,
                                           List<Object[]> updateParams, int period,
                                           String periodCol, Set<String> yearCols) {
        Map<Object, Object[]> paramMap = new HashMap<>(16);
        for (Object[] updateParam : updateParams) {
            paramMap.put(updateParam[2], updateParam);
        }
        Object[] ids = paramMap.keySet().toArray();
        Set<String> cols = balanceTB.getAllTypeCols();
        cols.add("id");
        cols.add("keycol");
        QFilter fs = new QFilter("id", "in", ids);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(balanceTB.getName());
        List<DynamicObject> newRecords = new ArrayList<>();
        try (DataSet datas = QueryServiceHelper.queryDataSet("handleSplitNewRecords4XDB",
                balanceTB.getName(), String.join(",", cols), fs.toArray(), null)) {
            Set<String> initQtyCols = balanceTB.getColsByDataType(BizDataType.INIT);
            String endPeriodCol = balanceTB.getEndPeriodCol();
            for (Row data : datas) {
                DynamicObject newRecord = BusinessDataServiceHelper.newDynamicObject(balanceTB.getName());
                for (String col : cols) {
                    newRecord.set(col, data.get(col));
                }
                newRecords.add(newRecord);
                Long id = data.getLong("id");
                // paramMap is keyed by the id from the update params, so each copy gets the time
                // and period meant for its own original.
                newRecord.set(modifyTimeCol, paramMap.get(id)[0]);
                newRecord.set(endPeriodCol, paramMap.get(id)[1]);
                String key = data.getString("keycol");
                DynamicObject splitRecord = splitNewRecords.get(key);
                for (String qtyCol : initQtyCols) {
                    Object qty = data.get(qtyCol + "_bal");
                    splitRecord.set(qtyCol, qty);
                    splitRecord.set(qtyCol + "_bal", qty);
                }
                handleYearCols(period, yearCols, data.getInteger(periodCol), data, splitRecord);
            }
        }
        // Copies get new ids only after all rows are read; the originals are deleted by their old
        // ids before any save.
        long[] newIds = DB.genGlobalLongIds(newRecords.size());
        for (int i = 0; i < newIds.length; i++) {
            newRecords.get(i).set("id", newIds[i]);
        }
        DeleteServiceHelper.delete(dataEntityType, ids);
        SaveServiceHelper.save(newRecords.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(splitNewRecords.values().toArray(new DynamicObject[0]));
    }

    /**
     * Ends the old records at the period with one batch UPDATE, then reads their balances to open
     * each split record. Example: a column qty with qty_bal 40 on the old record gives qty 40 and
     * qty_bal 40 on the split record.
     */
    private void handleSplitNewRecords(Map<String, DynamicObject> splitNewRecords,
                                       List<Object[]> updateParams, int period,
                                       String periodCol, Set<String> yearCols) {
        DB.executeBatch(balanceTB.getDbRoute(), getUpdatePeriodSQL(), updateParams);
        QFilter idFs = new QFilter("id", "in", updateParams.stream().map(param -> param[2]).collect(Collectors.toList()));
        Set<String> select = balanceTB.getColsByDataType(BizDataType.YEAR_IN, BizDataType.YEAR_OUT, BizDataType.BAL);
        select.add("keycol");
        select.add(periodCol);
        DataSet qtyDatas = QueryServiceHelper.queryDataSet("handleSplitNewRecords",
                balanceTB.getName(), String.join(",", select), idFs.toArray(), null);
        try {
            Set<String> initQtyCols = balanceTB.getColsByDataType(BizDataType.INIT);
            for (Row qtyData : qtyDatas) {
                String key = qtyData.getString("keycol");
                DynamicObject splitRecord = splitNewRecords.get(key);
                for (String qtyCol : initQtyCols) {
                    Object qty = qtyData.get(qtyCol + "_bal");
                    splitRecord.set(qtyCol, qty);
                    splitRecord.set(qtyCol + "_bal", qty);
                }
                handleYearCols(period, yearCols, qtyData.getInteger(periodCol), qtyData, splitRecord);
            }
        } finally {
            if (qtyDatas != null) {
                qtyDatas.close();
            }
        }
        SaveServiceHelper.save(splitNewRecords.values().toArray(new DynamicObject[0]));
    }

    /**
     * Gives each new record a fresh id just before the save.
     */
    private void saveNewRecords(Map<String, DynamicObject> newRecords) {
        if (!newRecords.isEmpty()) {
            long[] ids = DB.genGlobalLongIds(newRecords.size());
            int i = 0;
            for (DynamicObject record : newRecords.values()) {
                record.set("id", ids[i++]);
            }
            saveRecordInTx(newRecords.values().toArray(new DynamicObject[0]), "saveNewRecords");
        }
    }

    private void copyOtherCols(DynamicObject splitRecord, Set<String> otherCols, Row row) {
        for (String otherCol : otherCols) {
            splitRecord.set(otherCol, row.get(otherCol));
        }
    }

    /**
     * Builds an UPDATE on the table holding the end-period column (table name followed by its
     * mapped value) setting modify time and end period by fid; the placeholders match the update
     * params order.
     */
    private String getUpdatePeriodSQL() {
        final String tb = balanceTB.getTb();
        StringBuilder sql = new StringBuilder(" UPDATE ");
        sql.append(tb).append(balanceTB.getColTbMap().get(balanceTB.getEndPeriodCol()));
        sql.append(" SET ").append(balanceTB.getColFieldMap().get(balanceTB.getModifyTimeCol())).append(" = ? ,")
                .append(balanceTB.getColFieldMap().get(balanceTB.getEndPeriodCol())).append(" = ? WHERE ");
        sql.append("fid").append(" = ?");
        return sql.toString();
    }

    /**
     * Year columns carry over from the source row only when both periods give the same value after
     * integer division by 100 (202303 and 202311 both give 2023); otherwise they start at zero.
     */
    private void handleYearCols(int period, Set<String> yearCols, int startPer,
                                Row row, DynamicObject record) {
        if (yearCols.isEmpty()) {
            return;
        }
        if (startPer / 100 == period / 100) {
            for (String yearCol : yearCols) {
                record.set(yearCol, row.get(yearCol));
            }
        } else {
            for (String yearCol : yearCols) {
                record.set(yearCol, BigDecimal.ZERO);
            }
        }
    }

    /**
     * Starts a record from the key's column and rdd values and key string; id and periods are set
     * by the caller.
     */
    private DynamicObject getNewRecord(Key key) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(balanceTB.getName());
        for (Map.Entry<String, Object> values : key.getColValues().entrySet()) {
            record.set(values.getKey(), values.getValue());
        }
        putRddColValue(record, key);
        record.set("keycol", key.getkeyStr());
        if (this.modifyTimeCol != null) {
            record.set(modifyTimeCol, this.now);
        }
        return record;
    }

    private void putRddColValue(DynamicObject record, Key key) {
        Map<String, Object> rddColValues = key.getRddColValues();
        if (rddColValues == null) {
            return;
        }
        for (Map.Entry<String, Object> values : rddColValues.entrySet()) {
            record.set(values.getKey(), values.getValue());
        }
    }

    /**
     * Forward ops call beforeUpdate and other ops beforeRollback on each plugin, timing each call
     * into pluginUseTime.
     */
    private void beforeUpdate() {
        List<IBalanceUpdatePlugin> ps = getPlugins();
        BalanceUpdateArgs args = createPluginArgs();
        for (IBalanceUpdatePlugin plugin : ps) {
            String pluginName = plugin.getClass().getName();
            long t = System.currentTimeMillis();
            BalLogUtil.info(pluginName + ".beforeUpdate start");
            if (forwardOp) {
                plugin.beforeUpdate(args);
            } else {
                plugin.beforeRollback(args);
            }
            t = System.currentTimeMillis() - t;
            BalLogUtil.info(pluginName + ".beforeUpdate end: " + t + "ms");
            this.pluginUseTime += t;
        }
    }

    /**
     * Skipped when checkSpCount is set and no detail rows were written; otherwise tells plugins
     * whether rows were written and whether any lowered a quantity.
     */
    private void beforeJoinUpdate() {
        if (checkSpCount && spDataCount == 0) {
            BalLogUtil.info("BalEngine.beforeJoinUpdate no need to run : checkSpCount = {}, spDataCount = {}", checkSpCount, spDataCount);
            return;
        }
        List<IBalanceUpdatePlugin> ps = getPlugins();
        BalanceUpdateArgs args = createPluginArgs();
        args.setGeneratedSpData(spDataCount != 0);
        args.setGeneratedDecreaseQty(generatedDecreaseQty);
        for (IBalanceUpdatePlugin plugin : ps) {
            String pluginName = plugin.getClass().getName();
            long t = System.currentTimeMillis();
            BalLogUtil.info(pluginName + ".beforeJoinUpdate start");
            plugin.beforeJoinUpdate(args);
            t = System.currentTimeMillis() - t;
            BalLogUtil.info(pluginName + ".beforeUpdate end: " + t + "ms");
            this.pluginUseTime += t;
        }
    }

    /**
     * One args object is created per engine and reused, so flags set for beforeJoinUpdate are
     * still set when afterUpdate runs.
     */
    private BalanceUpdateArgs createPluginArgs() {
        if (this.args == null) {
            BalanceUpdateArgs args = new BalanceUpdateArgs();
            args.setCtx(ctx);
            args.setRule(rule);
            args.setUpdateTime(txId);
            this.args = args;
        }
        return this.args;
    }

    /**
     * Same skip rule and flags as beforeJoinUpdate.
     */
    private void afterUpdate() {
        if (checkSpCount && spDataCount == 0) {
            BalLogUtil.info("BalEngine.afterUpdate no need to run : checkSpCount = {}, spDataCount = {}", checkSpCount, spDataCount);
            return;
        }
        List<IBalanceUpdatePlugin> ps = getPlugins();
        BalanceUpdateArgs args = createPluginArgs();
        args.setGeneratedSpData(spDataCount != 0);
        args.setGeneratedDecreaseQty(generatedDecreaseQty);
        for (IBalanceUpdatePlugin plugin : ps) {
            String pluginName = plugin.getClass().getName();
            long t = System.currentTimeMillis();
            BalLogUtil.info(pluginName + ".afterUpdate start");
            plugin.afterUpdate(args);
            t = System.currentTimeMillis() - t;
            BalLogUtil.info(pluginName + ".afterUpdate end: " + t + "ms");
            this.pluginUseTime += t;
        }
    }

    @Override
    public UpdateRule getRule() {
        return rule;
    }

    /**
     * Closes whichever DataSet data holds at the moment; createTempSpData calls this after its
     * loop.
     */
    void close() {
        if (this.data != null) {
            this.data.close();
        }
    }

}
