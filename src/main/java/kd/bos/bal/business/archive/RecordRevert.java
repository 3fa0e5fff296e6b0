/*
 * Restores balance records whose ids fall in one child task's range by handing them, in batches,
 * to BalRecordSplitManager. The constructor reads the balance table, its config and the range from
 * the task row, and setTaskMode may then set a mode. revert() collects the matching ids, reverts
 * them batch by batch, and after each batch writes the batch's highest id to the task as
 * lastsuccessid. In mode "B", a rerun starts from that stored id instead of fromid. The code here
 * only sets fields on the task object and never saves it.
 */
package kd.bos.bal.business.archive;

import java.util.Date;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.business.core.BalInnerUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;

class RecordRevert {

    /**
     * 起始Id
     */
    private long fromId;

    /**
     * 结束ID
     */
    private final long toId;

    /**
     * 当前的余额实体
     */
    private final BalanceTB bal;

    /**
     * 余额表的配置
     */
    private final BalConfig cfg;

    /**
     * 当前任务
     */
    private final DynamicObject taskInfo;

    /**
     * 任务模式
     */
    private String taskMode;

    /**
     * 之前执行成功的ID(在任务模式为B时，使用，在A模式时没用)
     */
    private final Long lastSuccessId;

    /**
     * 缓存当前DateTime(尽量一次计算多处使用)
     */
    private final Date nowTime = new Date();

    public RecordRevert(DynamicObject taskInfo) {
        String balName = taskInfo.getString("parenttask.bal.id");
        this.bal = BalanceTB.getBalanceTB(balName);
        this.cfg = BalConfig.loadBalConfig(balName);
        // This is captured once; setLastSuccessId later changes only the task object, so handleFs
        // always sees the value from before this run.
        this.lastSuccessId = taskInfo.getLong("lastsuccessid");
        this.fromId = taskInfo.getLong("fromid");
        this.toId = taskInfo.getLong("toid");
        this.taskInfo = taskInfo;
    }

    public void setTaskMode(String taskMode) {
        this.taskMode = taskMode;
    }

    public void revert() {
        // Only real-time balance tables are accepted, and the check runs before any id is read.
        if (!bal.isRealBal()) {
            throw new KDBizException(ResManager.loadKDString(
                "只有即时余额类型的余额表才能运行任务。", "RecordRevert_0",
                "bos-biz-balance"));
        }

        TreeSet<Long> allIds = getAllIds();
        TreeSet<Long> batchIds = new TreeSet<>();
        // With a batch of 500 and 1,230 ids, the loop reverts 500 and then 500, and the tail block
        // reverts the last 230; a batch of 0 or less makes every id its own batch, because size >=
        // batch holds after each add.
        int batch = cfg.getRecordSplitBatch();
        for (Long id: allIds) {
            batchIds.add(id);
            if (batchIds.size() >= batch) {
                revert(batchIds);
                // TreeSet iterates in ascending order, so last() is the largest id done so far; it
                // is written only after the batch returns, so a failing batch leaves the previous
                // checkpoint in place.
                setLastSuccessId(batchIds.last());
                batchIds.clear();
            }
        }

        // This handles the final partial batch, which is smaller than the configured size.
        if (!batchIds.isEmpty()) {
            revert(batchIds);
            setLastSuccessId(batchIds.last());
        }
    }

    protected void setLastSuccessId(Object lastId) {
        taskInfo.set("lastsuccessid", lastId);
    }

    /**
     * 将一批ID还原为正常数据
     * 注意：在这个方法里，没有事务，方法异常后，不要对taskInfo再做任何修改。
     *
     * @param balIds 要还原的的ID
     */
    public void revert(TreeSet<Long> balIds) {
        // There is no transaction here, so ids reverted before an exception stay reverted while
        // lastsuccessid still points at the prior batch.
        BalRecordSplitManager.revertRecordById(bal, balIds);

        // 检测任务是否需要停止
        BalInnerUtil.checkStopTask(nowTime, 30);
    }

    /**
     * 找出符合条件的所有ID
     *
     * @return 符合条件的所有ID
     */
    private TreeSet<Long> getAllIds() {
        // handleFs must run first so that both param_tag and the query use the adjusted fromId.
        handleFs();
        setParam2Task();

        TreeSet<Long> ids = new TreeSet<>();
        // The range is half-open [fromId, toId); if mode B moved fromId to or past toId, for
        // example 900 against 900, no query runs and nothing is reverted.
        if (fromId >= toId) {
            return ids;
        }

        DataSet data = null;
        try {
            // The database key, range column and physical table come from the task's sparseseq
            // reference, not from the balance table.
            String dbKey = taskInfo.getString("sparseseq.dbkey");
            String tidCol = taskInfo.getString("sparseseq.sparsecol");
            String actualtb = taskInfo.getString("sparseseq.actualtb");

            SqlBuilder sql = new SqlBuilder();
            // The query is SELECT <range column> id FROM <table> WHERE <range column> >= fromId
            // AND <range column> < toId, and only the id column is kept.
            sql.append("SELECT", new Object[0]).append(tidCol, new Object[0]).append("id",
                new Object[0]).append("FROM", new Object[0]);
            sql.append(actualtb, new Object[0]).append("WHERE", new Object[0]).append(
                tidCol + ">=?", new Object[] {fromId});
            sql.append("AND", new Object[0]).append(tidCol + "<?", new Object[] {toId});
            data = DB.queryDataSet("getAllIdsById", DBRoute.of(dbKey), sql);
            for (Row row: data) {
                ids.add(row.getLong("id"));
            }
        } finally {
            // The DataSet is closed even when reading the rows throws.
            if (data != null) {
                data.close();
            }
        }

        return ids;
    }

    /**
     * 对取得流水用的过滤件，进行特殊处理
     */
    private void handleFs() {
        // Mode B resumes from max(lastsuccessid, fromid): with fromid 1000 and lastsuccessid 1500
        // the lower bound becomes 1500, and because that bound is inclusive, a row at exactly 1500
        // is read again.
        if ("B".equals(this.taskMode)) {
            this.fromId = this.lastSuccessId > this.fromId ? this.lastSuccessId : this.fromId;
        }
    }

    /**
     * 把当前的参数信息写入到任务中
     */
    private void setParam2Task() {
        // param_tag records the effective bounds, such as "fromId=1500, toId=2000".
        String msg = String.format("fromId=%s, toId=%s", this.fromId, this.toId);
        this.taskInfo.set("param_tag", msg);
    }

}
