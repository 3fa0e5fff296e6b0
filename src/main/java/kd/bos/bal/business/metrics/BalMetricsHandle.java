/*
 * Turns a filled metrics object into a bizlog record and queues it for Kafka, but only when the
 * switch for the current tenant is on. recordMsg computes the elapsed time and copies the app,
 * form, start time and label map into a BalMetrics. That record's tenant, account, trace and
 * instance fields come from the request context and the running instance. Exceptions raised along
 * the way are logged and swallowed, so a metrics failure does not propagate to the caller.
 */
package kd.bos.bal.business.metrics;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bal.common.BalLogUtil;
import kd.bos.context.RequestContext;
import kd.bos.instance.Instance;
import kd.bos.logging.logback.kafka.KafkaBlockingQueue;
import kd.bos.logging.logback.kafka.KafkaMessage;

/**
 * @description 余额表指标处理类
 *
 */
public class BalMetricsHandle {

    /**
     * The topic is the cluster name plus -bizlog, computed once when the class loads.
     */
    private static final String TOPIC_BIZLOG = Instance.getClusterName() + "-bizlog";

    public static final String METRICS_NAME = "bal_update";

    /**
     * 指标参数是否全部启动开启
     */
    public static boolean isEnable(){
        String key = RequestContext.get().getTenantId() + "_bizMetrics.enable";
        // A tenant-specific property wins; when it is absent, the global bizMetrics.enable value
        // is used. Only the exact lowercase string true enables recording, so a missing value or
        // TRUE disables it.
        String bizMetrics = System.getProperty(key, System.getProperty("bizMetrics.enable"));
        return Boolean.TRUE.toString().equals(bizMetrics);
    }

    public static void recordMsg(BalBaseMetrics metrics) {
        try {
            if (metrics == null || !isEnable()){
                return;
            }
            // Elapsed time is taken at recording time, so it measures from startTime to this call.
            metrics.calAndSetUseTime();
            BalMetrics info = getBalMetrics();
            info.setApp(metrics.getAppId());
            info.setForm(metrics.getFormName());
            info.setBizDate(metrics.getStartTime());
            info.setLabels(metrics.toMap());
            record(info);
        } catch (Exception e) {
            BalLogUtil.error("BalMetricsHandle.recordMsg error", e);
        }
    }

    private static void record(BalMetrics balMetrics){
        KafkaBlockingQueue.offer(new KafkaMessage(TOPIC_BIZLOG, JSONObject.toJSONString(balMetrics)));
    }

    private static BalMetrics getBalMetrics() {

        BalMetrics info = new BalMetrics();
        RequestContext requestContext = RequestContext.get();
        info.setTenantid(requestContext.getTenantId());
        info.setAccountid(requestContext.getAccountId());
        info.setFnumber(METRICS_NAME);
        info.setCluster(Instance.getClusterName());
        info.setInstance(Instance.getInstanceId());
        info.setAppName(Instance.getAppName());
        info.setTraceid(requestContext.getTraceId());
        // Each record counts as one occurrence; the detail is carried in the labels.
        info.setValue(1.0);
        return info;
    }
}
