/*
 * The caller creates a BalanceSnapShow for a balance entity, sets either a balance id or a bill
 * name with bill ids, and calls buildShowParam. The view's plug-in reads these back from the
 * custom params and builds a where clause with its parameters. It then queries the balance's
 * snapshot table on the balance's db route and adds one entry row per result row.
 */
package kd.bos.bal.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Opens the module's snapshot view (form bal_snapshow) on the _sp rows of a balance table: those of one
 * balance record (for a period record, of its periods), or those of some bills of an entity (and of some of
 * their entry rows).
 */
public class BalanceSnapShow {
    /**
     * Fixed snapshot columns, compared in lower case; every other column of the result goes into
     * "vals".
     */
    private static final List<String> SP_COLS = Arrays.asList("fid", "fkeycol", "fbillname", "fbillid", "fentryid",
            "fupdatetime", "fstatus", "fupdatetype", "fbillno", "fentryseq", "fupdateruleid", "fcreatetime", "fmovetime",
            "fisnew");
    /**
     * Looked up by the view through BalanceTB.getBalanceTB.
     */
    private final String balanceEntity;
    /**
     * When set, the view uses it and ignores the bill fields.
     */
    private Object balanceId;
    private String billName;
    /**
     * Must be set whenever balanceId is null, because the view reads its size.
     */
    private List<Object> billIds;
    /**
     * Optional; when null, the view does not filter on entry rows.
     */
    private List<Object> entryIds;

    public BalanceSnapShow(String balanceEntity) {
        this.balanceEntity = balanceEntity;
    }

    public void setBalanceId(Object balanceId) {
        this.balanceId = balanceId;
    }

    public void setBillName(String billName) {
        this.billName = billName;
    }

    public void setBillIds(List<Object> billIds) {
        this.billIds = billIds;
    }

    public void setEntryIds(List<Object> entryIds) {
        this.entryIds = entryIds;
    }

    /**
     * Opens as a new main tab; the fields are passed on as they are, nulls included.
     */
    public FormShowParameter buildShowParam() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bal_snapshow");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam("balance", balanceEntity);
        param.setCustomParam("balanceid", balanceId);
        param.setCustomParam("billname", billName);
        param.setCustomParam("billids", billIds);
        param.setCustomParam("entryids", entryIds);
        return param;
    }

    /**
     * The view's plug-in: one entry row per snapshot row, oldest first; the columns beyond the fixed
     * snapshot columns (quantities, cover values, period) are shown together as "column=value".
     */
    public static class ShowPlugin extends AbstractFormPlugin {

        @Override
        @SuppressWarnings("unchecked")
        public void beforeBindData(EventObject e) {
            FormShowParameter param = getView().getFormShowParameter();
            BalanceTB bal = BalanceTB.getBalanceTB((String) param.getCustomParam("balance"));
            List<Object> params = new ArrayList<>();
            String where;
            // Record mode: selects the snapshot rows whose key column equals that of the balance
            // row with this fid.
            if (param.getCustomParam("balanceid") != null) {
                Object balanceId = param.getCustomParam("balanceid");
                where = "fkeycol = (SELECT fkeycol FROM " + bal.getTb() + " WHERE fid = ?)";
                params.add(balanceId);
                // For a period balance, the snapshot period must also lie in the record's range,
                // from its period inclusive to its end period exclusive. For example, period 3
                // with end period 6 keeps periods 3, 4 and 5. The id is bound once for each
                // subquery, so params follow the order of the placeholders.
                if (bal.isPerBal()) {
                    // Maps the period properties to their database columns.
                    String per = bal.getColFieldMap().get(bal.getPeriodCol());
                    String endPer = bal.getColFieldMap().get(bal.getEndPeriodCol());
                    where += " AND " + per + " >= (SELECT " + per + " FROM " + bal.getTb() + " WHERE fid = ?) AND " + per
                            + " < (SELECT " + endPer + " FROM " + bal.getTb() + " WHERE fid = ?)";
                    params.add(balanceId);
                    params.add(balanceId);
                }
            } else {
                // Bill mode: the bill name is bound first, then the bill ids, then any entry ids,
                // matching the placeholders.
                List<Object> ids = (List<Object>) param.getCustomParam("billids");
                where = "fbillname = ? AND fbillid IN (" + marks(ids.size()) + ")";
                params.add(param.getCustomParam("billname"));
                params.addAll(ids);
                List<Object> entryIds = (List<Object>) param.getCustomParam("entryids");
                if (entryIds != null) {
                    where += " AND fentryid IN (" + marks(entryIds.size()) + ")";
                    params.addAll(entryIds);
                }
            }
            getModel().setValue("balance", bal.getName());
            // Rows are added straight into the model's entry collection.
            DynamicObjectCollection rows = getModel().getDataEntity(true).getDynamicObjectCollection("spentry");
            // The try block closes the DataSet even if filling a row fails.
            try (DataSet ds = DB.queryDataSet("BalanceSnapShow", bal.getDbRoute(),
                    "SELECT * FROM " + bal.getSnapshotTb() + " WHERE " + where + " ORDER BY fid", params.toArray())) {
                // All columns of the snapshot table are read, since "vals" shows every column
                // outside SP_COLS.
                String[] cols = ds.getRowMeta().getFieldNames();
                for (Row sp : ds) {
                    DynamicObject row = rows.addNew();
                    row.set("billname", sp.getString("fbillname"));
                    row.set("billno", sp.getString("fbillno"));
                    row.set("entryseq", sp.getInteger("fentryseq"));
                    row.set("status", sp.getString("fstatus"));
                    row.set("updateruleid", sp.getString("fupdateruleid"));
                    StringBuilder vals = new StringBuilder();
                    for (String col : cols) {
                        // Lower-cased so the match holds whatever case the database gives the
                        // column names.
                        if (!SP_COLS.contains(col.toLowerCase())) {
                            // Pairs are separated by one space. A decimal drops its trailing zeros
                            // without an exponent, so 12.5000 gives "12.5" and 100.00 gives "100".
                            vals.append(vals.length() == 0 ? "" : " ").append(col.toLowerCase()).append('=')
                                    .append(sp.get(col) instanceof BigDecimal
                                            ? ((BigDecimal) sp.get(col)).stripTrailingZeros().toPlainString() : sp.get(col));
                        }
                    }
                    row.set("vals", vals.toString());
                }
            }
            // The model is marked unchanged, so the rows filled here do not count as edits to the
            // view.
            getModel().setDataChanged(false);
        }

        /**
         * Builds n comma-separated placeholders, e.g. marks(3) gives "?,?,?", and marks(0) gives
         * an empty string.
         */
        private static String marks(int n) {
            return String.join(",", Collections.nCopies(n, "?"));
        }
    }
}
