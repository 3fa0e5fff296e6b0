/*
 * Collects counts for a PUB_AQ run on top of the message counters. Five size and count fields are
 * appended as strings to the label map built by the parent classes, and dataSize is reported as
 * the metric's data count. Values come only from callers through the setters; nothing here
 * computes them.
 */
package kd.bos.bal.business.metrics;

import java.util.Map;

/**
 * @Description QMsg执行监控信息
 *
 */
public class BalAQMsgMetrics extends BalMsgMetrics {

    /**
     * 汇总数据数量
     */
    private int dataSize;
    /**
     * 挪表数据量
     */
    private int moveSize;
    /**
     * 挪表记录条数
     */
    private int moveCount;
    /**
     * 删除数据量
     */
    private int delSize;
    /**
     * 删除记录条数
     */
    private int delCount;

    public BalAQMsgMetrics() {
        // Fixes the business type to PUB_AQ, which the base map reports under the bizType key.
        super("PUB_AQ");
    }

    @Override
    public Map<String, String> toMap() {
        // Extends the map built by BalMsgMetrics, so the base and message keys are present before
        // these five are added; a key repeated here would overwrite the parent's value.
        Map<String, String> map = super.toMap();
        map.put("dataSize", String.valueOf(dataSize));
        map.put("moveSize", String.valueOf(moveSize));
        map.put("moveCount", String.valueOf(moveCount));
        map.put("delSize", String.valueOf(delSize));
        map.put("delCount", String.valueOf(delCount));
        return map;
    }

    @Override
    protected int getDataCount() {
        // Only the summarised data size feeds the dataCount label; the move and delete figures
        // appear only as their own labels.
        return dataSize;
    }

    public int getDataSize() {
        return dataSize;
    }

    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }

    public int getMoveSize() {
        return moveSize;
    }

    public void setMoveSize(int moveSize) {
        this.moveSize = moveSize;
    }

    public int getMoveCount() {
        return moveCount;
    }

    public void setMoveCount(int moveCount) {
        this.moveCount = moveCount;
    }

    public int getDelSize() {
        return delSize;
    }

    public void setDelSize(int delSize) {
        this.delSize = delSize;
    }

    public int getDelCount() {
        return delCount;
    }

    public void setDelCount(int delCount) {
        this.delCount = delCount;
    }
}
