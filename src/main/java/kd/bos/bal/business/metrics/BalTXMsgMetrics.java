/*
 * Publishing metrics of biz type "PUB_TX" that add a read count and a publish count, as strings,
 * to the parent's map.
 */
package kd.bos.bal.business.metrics;

import java.util.Map;

/**
 * @Description TX消息发布监控信息
 */
public class BalTXMsgMetrics extends BalMsgMetrics {

    /**
     * 读取数据数量
     */
    private int totalCount;
    /**
     * 发布消息数量
     */
    private int totalPubCount;

    public BalTXMsgMetrics() {
        this("PUB_TX");
    }

    /**
     * Lets subclasses pass another biz type, as BalASMsgMetrics does with "PUB_AS".
     */
    BalTXMsgMetrics(String bizType) {
        super(bizType);
    }

    @Override
    public Map<String, String> toMap() {
        Map<String, String> map = super.toMap();
        map.put("totalCount", String.valueOf(totalCount));
        map.put("totalPubCount", String.valueOf(totalPubCount));
        return map;
    }

    /**
     * The data count reported to the parent is the read count, not the publish count; both stay 0
     * until set.
     */
    @Override
    protected int getDataCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setTotalPubCount(int totalPubCount) {
        this.totalPubCount = totalPubCount;
    }
}
