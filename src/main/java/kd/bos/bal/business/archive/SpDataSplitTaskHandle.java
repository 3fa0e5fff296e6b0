/*
 * Task handle for splitting sparse balance data. addTask builds one sparse ID sequence parameter
 * for each physical table of the balance entity, plus the backflow KB table when it holds data. It
 * then records the split point and hands each parameter, wrapped in an SpDataSplitTask, to
 * buildTask. Before splitting, checkTask validates the parent's time point and derives its
 * idpoint. handleTaskMsg runs the split for one child task and marks it "F".
 */
package kd.bos.bal.business.archive;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.algo.DataSet;
import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.business.core.BalSparseTaskHandle;
import kd.bos.bal.business.sparse.SparseSeqParam;
import kd.bos.bal.common.BalTaskUtil;
import kd.bos.bal.common.BalUtil;
import kd.bos.bal.common.TaskMsg;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;

class SpDataSplitTaskHandle extends BalSparseTaskHandle {

    SpDataSplitTaskHandle() {
        super("bal_spdata_split", "bal_spdata_split_task", TaskMsg.GROUP_SPDATA_SPLIT);
    }

    @Override
    protected void handleTaskMsg(TaskMsg msg, DynamicObject taskInfo) {
        SpDataSplit handle = new SpDataSplit(taskInfo);
        handle.setTaskMode(msg.getMode());
        handle.split();
        // The status is set to "F" only after split() returns; if split() throws, the status stays
        // as it was.
        taskInfo.set("status", "F");
    }

    @Override
    protected void checkTask(DynamicObject taskInfo) {
        checkLimitId(taskInfo);
    }

    /**
     * Rejects a time point later than the configured limit date; otherwise it stores the ID
     * derived from the time point in idpoint, which addOrUpdateLimitId later reads.
     */
    private void checkLimitId(DynamicObject taskInfo) {
        String balId = taskInfo.getString("bal.id");
        BalConfig config = BalConfig.loadBalConfig(balId);
        int limitDay = config.getSpDataSpiltLimitDay();
        Date limitDate = BalUtil.getDateByDays(limitDay);
        Date timePoint = taskInfo.getDate("timepoint");
        if (limitDate.before(timePoint)) {
            throw new KDBizException(ResManager.loadKDString("ID分界点超出了参数配置，时间分界点不能大于：{0}。", "SpDataSplitTaskHandle_0", "bos-biz-balance", new Object[]{limitDate}));
        }
        taskInfo.set("idpoint", BalUtil.getIdByDate(timePoint));
    }

    @Override
    protected void addTask(DynamicObject parentTask) {
        String balName = parentTask.getString("bal.id");
        MainEntityType type = MetadataServiceHelper.getDataEntityType(balName);
        String[] tbs = BalTaskUtil.getXdbs(type.getAlias(), DBRoute.of(type.getDBRouteKey()));
        List<SparseSeqParam> params = new ArrayList<>(tbs.length);
        for (String table : tbs) {
            params.add(new SparseSeqParam(balName, table));
        }
        //加上回流KB表
        this.appendKBTableData(balName, params);
        this.buildTaskBySeqParam(parentTask, params);
    }

    /**
     * Adds the real balance's backflow table, keyed by fid, only when a TOP 1 query finds at least
     * one row, so an empty table gets no split tasks.
     */
    private void appendKBTableData(String balName, List<SparseSeqParam> params) {
        BalanceTB balanceTB = BalanceTB.getBalanceTB(balName);
        if (balanceTB.isRealBal()) {
            String kbTB = balanceTB.getColBackTb();
            String sql = "SELECT TOP 1 FKEYCOL FROM " + kbTB;
            try (DataSet data = DB.queryDataSet("appendKBTableData", balanceTB.getDbRoute(), sql)) {
                if (data.hasNext()) {
                  params.add(new SparseSeqParam(balanceTB.getDbRoute(), kbTB, kbTB, "fid"));
                }
            }
        }
    }

    private void buildTaskBySeqParam(DynamicObject parentTask, List<SparseSeqParam> params) {
        // The split point is saved before any child task is created, so it is recorded even if
        // building the tasks fails.
        SpDataSplitUtil.addOrUpdateLimitId(parentTask);
        List<Callable<String>> tasks = new ArrayList<>(params.size());
        for (SparseSeqParam param : params) {
            tasks.add(new SpDataSplitTask(parentTask, param));
        }
        this.buildTask(tasks);
    }

}
