/*
 * Holds the common fields of one measured balance step (app, form, start time, fixed business type
 * and elapsed time) and flattens them into a string map of labels. Subclasses add their own
 * counters by extending toMap through super, and override getDataCount to supply the dataCount
 * label. Callers set the start time first, and calAndSetUseTime has to run before toMap for
 * useTime and cost to be filled.
 */
package kd.bos.bal.business.metrics;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * @description Metrics指标基类
 */
class BalBaseMetrics implements Serializable {
    /**
     * 应用号
     */
    private String appId;
    /**
     * 单据名称
     */
    private String formName;
    /**
     * 前置时间
     */
    private Date startTime;
    /**
     * 业务类型（例INSERT_SPDATA 快照，UPDATE_BAL 更新余额表）
     */
    private final String bizType;
    /**
     * 执行时长
     */
    private int useTime;

    BalBaseMetrics(String bizType){
        this.bizType = bizType;
    }

    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>(16);
        map.put("appId", appId);
        map.put("formName", formName);
        map.put("useTime", String.valueOf(useTime));
        map.put("bizType", bizType);
        // cost repeats useTime, so consumers reading either key see the same milliseconds.
        map.put("cost", String.valueOf(useTime));
        map.put("dataCount", String.valueOf(getDataCount()));
        return map;
    }

    protected int getDataCount(){
        // -1 is the value reported when a subclass gives no data count of its own.
        return -1;
    }

    public String getAppId() {
        return appId;
    }

    public String getFormName() {
        return formName;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void calAndSetUseTime(){
        // Without a start time useTime stays 0. Otherwise the millisecond difference is cast to
        // int; a start 1500 ms before this call gives 1500.
        if (startTime != null){
            this.useTime = (int) (System.currentTimeMillis() - startTime.getTime());
        }
    }

    public String getBizType() {
        return bizType;
    }

}
