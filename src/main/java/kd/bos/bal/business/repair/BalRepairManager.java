/*
 * Static entry points for the balance check-and-repair jobs, each creating a fresh handler per
 * call so no handler state is shared between calls. Task building is submitted either through a
 * pool executor or run in the calling thread. Consuming a task message, repairing snapshot sums by
 * key or by balance id, and detail checks all delegate directly to their handlers.
 */
package kd.bos.bal.business.repair;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.bal.common.BalPoolUtil;
import kd.bos.bal.common.TaskMsg;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * @description 修复定时任务总管理类
 *
 */
public class BalRepairManager {

    public static final String SUB_REPAIR_TASK = "bal_check_repair_task";
    public static final String REPAIR_TASK = "bal_check_repair";

    /**
     * 全局任务构建
     */
    public static void buildCheckRepairTask(DynamicObject checkRepair) {
        // Submits the build through BalPoolUtil.executeByOtherExecutor, whereas
        // buildCheckRepairTaskSync below runs the same build in the calling thread.
        BalPoolUtil.executeByOtherExecutor(() -> new RepairTaskHandle().buildTask(checkRepair));
    }

    public static void buildCheckRepairTaskSync(DynamicObject checkRepair) {
        new RepairTaskHandle().buildTask(checkRepair);
    }

    /**
     * 任务消费入口
     */
    public static void consumerTask(TaskMsg taskMsg) {
        new RepairTaskHandle().consumerTask(taskMsg);
    }

    /**
     * 修复bal快照金额
     */
    public static void repairSpDataSumBalByKey(BalanceTB bal, List<String> keycols) {
        new RepairSpDataSumBalHandle(bal).repairSpDataSumBalByKey(keycols);
    }

    public static void repairSpDataSumBal(BalanceTB bal, Collection<Long> balIds) {
        new RepairSpDataSumBalHandle(bal).repairSpDataSumBal(balIds);
    }

    /**
     * 明细检查
     */
    public static List<JSONObject> checkDetail(UpdateRule rule, Set<Object> billIds) {
        return new CheckDetailHandle(rule, billIds).checkDetail();
    }
}
