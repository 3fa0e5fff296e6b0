/*
 * Metrics for the UPDATE_BAL stage that writes changes to the balance table. The flags and the
 * transaction-id size are set once. Update, insert and delete sizes are accumulated across calls,
 * so one instance can be fed batch by batch before it is recorded.
 */
package kd.bos.bal.business.metrics;

import java.util.Map;

/**
 * @description 入第二库的信息
 *
 */
public class BalStep2Metrics extends BalBaseMetrics{

    private boolean isValid;
    private boolean isAsync;
    private int txIdSize;
    private int updateSize;
    private int insertSize;
    private int deleteSize;

    public BalStep2Metrics() {
        super("UPDATE_BAL");
    }

    public void setTxIdSize(int txIdSize) {
        this.txIdSize = txIdSize;
    }

    public void setIsValid(boolean isValid) {
        this.isValid = isValid;
    }

    public void setIsAsync(boolean isAsync) {
        this.isAsync = isAsync;
    }

    public void addUpdateSize(int updateSize) {
        // Adds to the running total instead of replacing it; calls with 10 and then 5 leave 15.
        this.updateSize += updateSize;
    }

    public void addInsertSize(int insertSize) {
        this.insertSize += insertSize;
    }

    public void addDeleteSize(int deleteSize) {
        this.deleteSize += deleteSize;
    }

    @Override
    public Map<String, String> toMap() {
        Map<String, String> map = super.toMap();
        map.put("isValid", String.valueOf(isValid));
        map.put("isAsync", String.valueOf(isAsync));
        map.put("txIdSize", String.valueOf(txIdSize));
        map.put("updateSize", String.valueOf(updateSize));
        map.put("insertSize", String.valueOf(insertSize));
        map.put("deleteSize", String.valueOf(deleteSize));
        return map;
    }

    @Override
    protected int getDataCount() {
        // dataCount adds transaction ids and all three row counts; 2 ids, 5 inserts, 3 updates and
        // 1 delete give 11.
        return txIdSize + insertSize + updateSize + deleteSize;
    }
}
