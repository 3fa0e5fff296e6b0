/*
 * Finds which of a set of bill ids have balance rows that count as archived, given a period limit
 * and an id limit. A query on the balance table selects rows in status A with a period below the
 * limit for the given bills, narrowed by bill name or by update rule. A row with a non-zero period
 * marks its bill as archived directly. Rows with period 0 are gathered with their key column and
 * passed, together with the id limit, to RepairTaskUtil.filterArchKeycol, and whatever that
 * returns is added to the result.
 */
package kd.bos.bal.business.repair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;

/**
 * @Description 归档单据处理类
 */
class ArchBillHandle {

    private final BalanceTB bal;
    private final String actualTb;
    private final String periodCol;
    private final int limitPer;
    private final long limitId;

    ArchBillHandle(BalanceTB bal, String actualTb, int limitPer, long limitId) {
        this.bal = bal;
        this.actualTb = actualTb;
        // periodCol is the physical column mapped from the table's period field; it is used both
        // in the SQL and to read the result.
        this.periodCol = bal.getColFieldMap().get(bal.getPeriodCol());
        this.limitPer = limitPer;
        this.limitId = limitId;
    }

    private SqlBuilder buildBaseSelect(Set<Object> billIds) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT");
        sql.append(periodCol + "," + "fbillid" + "," + "fkeycol");
        sql.append("FROM");
        sql.append(actualTb);
        sql.append("WHERE");
        // Only rows before limitPer qualify. Period 0 also passes whenever limitPer is positive,
        // which is why those rows are checked again below.
        sql.append(periodCol + "<?", limitPer);
        sql.append("AND");
        sql.append("fstatus=?", "A");
        sql.append("AND");
        sql.appendIn("fbillid", billIds.toArray());
        return sql;
    }

    Set<Object> filterArchBillsByBillName(Set<Object> billIds, String billName) {
        SqlBuilder sql = buildBaseSelect(billIds);
        sql.append("AND");
        sql.append("fbillname=?", billName);
        return filterArchBills(billIds, sql);
    }

    private Set<Object> filterArchBills(Set<Object> billIds, SqlBuilder sql) {

        // 依赖账期判断是否归档的需要再判断潜在风险字段
        List<ReCheckInfo> reCheckInfos = new ArrayList<>(8);

        Set<Object> archBills = new HashSet<>(8);
        try (DataSet balData = DB.queryDataSet("ArchBillHandle.filterArchBills", bal.getDbRoute(), sql)) {
            RowMeta rowMeta = balData.getRowMeta();
            int idxPeriod = rowMeta.getFieldIndex(periodCol);
            int idxBillId = rowMeta.getFieldIndex("fbillid");
            int idxKey = rowMeta.getFieldIndex("fkeycol");
            for (Row row : balData) {
                long billId = row.getLong(idxBillId);
                int period = row.getInteger(idxPeriod);
                // A row is used only if its bill id is in the requested set.
                if (billIds.contains(billId)) {
                    // A period of 0 cannot be judged by period alone, so the bill id and key
                    // column are kept for a second check against the id limit.
                    if (period == 0) {
                        reCheckInfos.add(new ReCheckInfo(billId, row.getString(idxKey)));
                    } else {
                        // A bill is counted once even when several of its rows match, since
                        // archBills is a set.
                        archBills.add(billId);
                    }
                }
            }
        }

        // The extra lookup runs only when some period-0 rows were found.
        if (!reCheckInfos.isEmpty()) {
            // 剩余归档key
            archBills.addAll(RepairTaskUtil.filterArchKeycol(bal, limitId, reCheckInfos));
        }

        return archBills;
    }

    /**
     * Applies the same filter as the by-name variant, narrowed by update rule id instead.
     */
    Set<Object> filterArchBillsByRule(Set<Object> billIds, String ruleId) {
        SqlBuilder sql = buildBaseSelect(billIds);
        sql.append("AND");
        sql.append("fupdateruleid=?", ruleId);
        return filterArchBills(billIds, sql);
    }
}
