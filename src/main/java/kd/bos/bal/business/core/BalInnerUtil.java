/*
 * Static helpers for balance processing, most of which hand the call straight to BalEngineUtil.
 * The key comparison, the archive limit lookup and the timeout check are computed here instead.
 * checkStopTask lets a long job abort itself with a business exception once it passes a minute
 * budget measured from its start time.
 */
package kd.bos.bal.business.core;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bal.business.archive.BalSpDataSplitManager;
import kd.bos.bal.business.archive.SpDataArchInfo;
import kd.bos.bal.business.consumer.TxMsg;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class BalInnerUtil {
    public static MapFunction getHandleNullMapFunc(RowMeta rowMeta, Collection<String> cols) {
        return new HandleNullMapFunc(rowMeta, cols);
    }
    
    public static DataSet getData4Check(UpdateRule rule, Set<Object> billIds, boolean distinctEntry) {
        return BalEngineUtil.getData4Check(rule, billIds, distinctEntry);
    }
    
    public static QFilter getRuleUpdatedFs(UpdateRule rule) {
        return BalEngineUtil.getRuleUpdatedFs(rule);
    }
    
    public static String calKeyStr(Row row, List<String> keyCols) {
        return BalEngineUtil.calKeyStr(row, keyCols);
    }
    
    public static Key calKey(Row row, List<String> keyCols) {
        return BalEngineUtil.calKey(row, keyCols);
    }
    
    /**
     * The keys must match; for period balances the row's period must also equal the old period
     * column derived from it, so the same key in another period counts as different. Both period
     * values must be non-null in that case.
     */
    public static boolean isTheSameKey(BalanceTB balanceTB, String key, String oldKey, Row row) {
        boolean isSame = key.equals(oldKey);
        return balanceTB.isPerBal() ? isSame && row.getInteger(balanceTB.getPeriodCol()).intValue() == row.getInteger(balanceTB.toOldSpCol(balanceTB.getPeriodCol())).intValue() : isSame;
    }
    
    public static Object[] parseQtyParam(Row row, List<String> paramCols, Set<String> qtyCols) {
        return BalEngineUtil.parseQtyParam(row, paramCols, qtyCols);
    }
    
    public static void handleTxMsg(TxMsg txMsg) {
        BalEngineUtil.handleTxMsg(txMsg);
    }
    
    public static void collectTxFromThreadLocal(String name, Set<Long> txSet){
        BalEngineUtil.collectTxFromThreadLocal(name, txSet);
    }
    
    /**
     * Returns 0 when the balance has no archive info.
     */
    public static long getSpDataLimitId4Check(String bal) {
        SpDataArchInfo info = BalSpDataSplitManager.getSpDataArchInfo(bal);
        return info == null ? 0 : info.getLimitId();
    }
    
    public static void forceUnLockUpdate(BalanceTB bal) {
        BalEngineUtil.forceUnLockUpdate(bal);
    }
    
    public static void lockUpdate(BalanceTB bal, List<Object[]> params) {
        BalEngineUtil.lockUpdate(bal, params);
    }
    
    /* 检查是否超时，如果是将主动抛异常停止任务的后续处理 */
    public static void checkStopTask(Date startTime, int minutes) {
        // A null start time skips the check entirely.
        if(startTime != null) {
            checkStopTask(startTime.getTime(), minutes);
        }
    }
    
    /**
     * Compares elapsed milliseconds with minutes times 60000, the last multiply done in long; for
     * example, 5 minutes allows 300000 ms and throws at 300001. The thrown message is localized
     * and carries the minute count.
     */
    public static void checkStopTask(long startTime, int minutes) {
        long dTime = System.currentTimeMillis() - startTime;
        if(dTime > minutes * 60 * 1000L) {
            String msg = ResManager.loadKDString("任务执行已超过{0}分钟，被强制停止，可手工操作继续执行。", "BAL-E-0042", "bos-biz-balance", minutes);
            throw new KDBizException(msg);
        }
    }
    
    public static void filterArchKeycol(Set<String> keycols, BalanceTB bal, long limitId) {
        BalEngineUtil.filterArchKeycol(keycols, bal, limitId);
    }
}
