package kd.bos.metadata.balance;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.IBalance;
import kd.bos.db.DB;

/**
 * Reads update rules from t_bal_updateruledesign.
 */
public class BalanceUpdateRuleReader {
    public static final String SELECT = "SELECT fid,fnumber,fenable,fdata FROM t_bal_updateruledesign";

    /**
     * Null when no rule has this id. The designer and the runtime read the same metadata, so the
     * flag makes no difference.
     */
    public BalanceUpdateRuleMetadata loadMeta(String ruleId, boolean runtime) {
        try (DataSet ds = DB.queryDataSet("BalanceUpdateRuleReader.loadMeta", IBalance.BAL_DB, SELECT + " WHERE fid=?",
                new Object[] {ruleId})) {
            return ds.hasNext() ? parse(ds.next()) : null;
        }
    }

    /**
     * The metadata of a row of SELECT; id and number are those of the row.
     */
    public static BalanceUpdateRuleMetadata parse(Row row) {
        BalanceUpdateRuleMetadata meta = new BalanceUpdateRuleTemplate().getMetadata(row.getString("fdata"), null);
        meta.getRuleElement().setId(row.getString("fid"));
        meta.getRuleElement().setNumber(row.getString("fnumber"));
        return meta;
    }
}
