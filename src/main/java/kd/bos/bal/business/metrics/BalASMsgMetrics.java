/*
 * Publishing metrics tagged "PUB_AS", with the counters and map of BalTXMsgMetrics.
 */
package kd.bos.bal.business.metrics;

/**
 * @Description AS消息发布监控信息，指标与TX消息相同
 */
public class BalASMsgMetrics extends BalTXMsgMetrics {

    public BalASMsgMetrics() {
        super("PUB_AS");
    }
}
