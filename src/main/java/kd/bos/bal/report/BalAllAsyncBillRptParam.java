package kd.bos.bal.report;

import java.io.Serializable;

/**
 * 待更新单据报表的过滤条件，由报表表单放入 ReportQueryParam 的自定义参数（键为本类名）。
 * tbStatus "1" reads the async info table (_as), "2" the temporary one (_aq), any other value both;
 * dbKeys null means every db.
 */
public class BalAllAsyncBillRptParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bal;
    private String[] dbKeys;
    private String bill;
    private String op;
    private String tbStatus;

    public String getBal() {
        return bal;
    }

    public void setBal(String bal) {
        this.bal = bal;
    }

    public String[] getDbKeys() {
        return dbKeys;
    }

    public void setDbKeys(String[] dbKeys) {
        this.dbKeys = dbKeys;
    }

    public String getBill() {
        return bill;
    }

    public void setBill(String bill) {
        this.bill = bill;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public String getTbStatus() {
        return tbStatus;
    }

    public void setTbStatus(String tbStatus) {
        this.tbStatus = tbStatus;
    }
}
