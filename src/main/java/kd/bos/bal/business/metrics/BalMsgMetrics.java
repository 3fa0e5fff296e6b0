/*
 * Adds send, invoke, failure, retry and MQ-flag counters to the base metrics and appends them to
 * the label map as strings. The counters are only set here, by callers passing totals to the
 * setters, and they are read only by toMap. The constructor is package-private, so subclasses in
 * this package, such as BalAQMsgMetrics, pass the business type.
 */
package kd.bos.bal.business.metrics;

import java.util.Map;

/**
 * @description QMsg,PQMsg 执行监控信息,支持MQ,普通发消息,以及重试
 *
 */
public class BalMsgMetrics extends BalBaseMetrics {

    /**
     * 发送消息次数
     */
    private int flushCount;
    /**
     * 执行次数
     */
    private int invokeCount;
    /**
     * 失败次数
     */
    private int failCount;
    /**
     * 重试发送次数
     */
    private int retryCount;
    /**
     * 重试发送失败数量
     */
    private int retryFailCount;

    /**
     * 是否MQ发送
     */
    private boolean isMQ;

    BalMsgMetrics(String bizType){
        super(bizType);
    }

    public void setMQ(boolean MQ) {
        isMQ = MQ;
    }

    @Override
    public Map<String, String> toMap() {
        // Parent keys go in first. getDataCount is not overridden here, so dataCount stays -1
        // unless a subclass such as BalAQMsgMetrics supplies one.
        Map<String, String> map = super.toMap();
        map.put("isMQ", String.valueOf(isMQ));
        map.put("flushCount", String.valueOf(flushCount));
        map.put("invokeCount", String.valueOf(invokeCount));
        map.put("failCount", String.valueOf(failCount));
        map.put("retryCount", String.valueOf(retryCount));
        map.put("retryFailCount", String.valueOf(retryFailCount));
        return map;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public void setFlushCount(int flushCount) {
        this.flushCount = flushCount;
    }

    public void setInvokeCount(int invokeCount) {
        this.invokeCount = invokeCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setRetryFailCount(int retryFailCount) {
        this.retryFailCount = retryFailCount;
    }
}
