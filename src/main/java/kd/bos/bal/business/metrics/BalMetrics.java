/*
 * Plain mutable record of one metric sample: identifying strings (application, form, tenant,
 * account, number, cluster, instance, trace), a label map, a business date and a numeric value.
 * Nothing is validated or defaulted, so unset strings, the map and the date stay null and value
 * stays 0.0.
 */
package kd.bos.bal.business.metrics;

import java.util.Date;
import java.util.Map;

/**
 * @description 余额指标记录，以JSON发送到bizlog主题
 */
public class BalMetrics {

    private String app;
    private String form;
    private Date bizDate;
    /**
     * setLabels keeps the caller's map itself, so later changes to that map show in this record.
     */
    private Map<String, String> labels;
    private String tenantid;
    private String accountid;
    private String fnumber;
    private String cluster;
    private String instance;
    private String appName;
    private String traceid;
    private double value;

    public String getApp() { return app; }
    public void setApp(String app) { this.app = app; }
    public String getForm() { return form; }
    public void setForm(String form) { this.form = form; }
    public Date getBizDate() { return bizDate; }
    /**
     * setBizDate keeps the given Date object, not a copy, so changing that object afterwards
     * changes this record.
     */
    public void setBizDate(Date bizDate) { this.bizDate = bizDate; }
    public Map<String, String> getLabels() { return labels; }
    public void setLabels(Map<String, String> labels) { this.labels = labels; }
    public String getTenantid() { return tenantid; }
    public void setTenantid(String tenantid) { this.tenantid = tenantid; }
    public String getAccountid() { return accountid; }
    public void setAccountid(String accountid) { this.accountid = accountid; }
    public String getFnumber() { return fnumber; }
    public void setFnumber(String fnumber) { this.fnumber = fnumber; }
    public String getCluster() { return cluster; }
    public void setCluster(String cluster) { this.cluster = cluster; }
    public String getInstance() { return instance; }
    public void setInstance(String instance) { this.instance = instance; }
    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }
    public String getTraceid() { return traceid; }
    public void setTraceid(String traceid) { this.traceid = traceid; }
    public double getValue() { return value; }
    public void setValue(double value) { this.value = value; }
}
