/*
 * Serializable bean carrying a balance name and database keys, with plain getters and setters.
 */
package kd.bos.bal.report;

import java.io.Serializable;

/**
 * 更新中事务报表的过滤条件，由报表表单放入 ReportQueryParam 的自定义参数（键为本类名）；dbKeys null means every db.
 */
public class BalPartAsyncTxRptParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Left null until the report form sets it.
     */
    private String bal;
    private String[] dbKeys;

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
}
