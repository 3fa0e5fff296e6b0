/*
 * Metrics for writing snapshot data in the first stage, with type INSERT_SPDATA and rule, bill and
 * snapshot counts added as labels.
 */
package kd.bos.bal.business.metrics;

import java.util.Map;

/**
 * @description 入第一库的信息
 *
 */
public class BalStep1Metrics extends BalBaseMetrics {
    /**
     * 规则数量
     */
    private int ruleSize;
    /**
     * 单据数量
     */
    private int billSize;
    /**
     * 快照数据数量
     */
    private int spDataSize;

    public BalStep1Metrics() {
        super("INSERT_SPDATA");
    }

    @Override
    public Map<String, String> toMap() {
        Map<String, String> map = super.toMap();
        map.put("ruleSize", String.valueOf(ruleSize));
        map.put("spDataSize", String.valueOf(spDataSize));
        map.put("billSize", String.valueOf(billSize));
        return map;
    }

    @Override
    protected int getDataCount() {
        // dataCount sums bills and snapshot rows but not rules; 3 bills with 40 snapshot rows
        // report 43.
        return billSize + spDataSize;
    }

    public int getRuleSize() {
        return ruleSize;
    }

    public void setRuleSize(int ruleSize) {
        this.ruleSize = ruleSize;
    }

    public int getSpDataSize() {
        return spDataSize;
    }

    public void setSpDataSize(int spDataSize) {
        this.spDataSize = spDataSize;
    }

    public int getBillSize() {
        return billSize;
    }

    public void setBillSize(int billSize) {
        this.billSize = billSize;
    }
}
