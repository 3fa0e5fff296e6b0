/*
 * Static helpers for the repair tasks. Three of them re-post bills through BalManager.doReUpdate
 * with one or more given rules, and filterArchKeycol narrows key-collision check records to the
 * bill ids whose keys survive BalInnerUtil.filterArchKeycol.
 */
package kd.bos.bal.business.repair;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bal.business.core.BalInnerUtil;
import kd.bos.bal.business.core.BalManager;
import kd.bos.biz.balance.model.BalReUpdateParam;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 修复任务处理工具类
 */
class RepairTaskUtil {

    /**
     * 回滚状态修复重新记账
     * @param rule 记账规则
     * @param billId 回滚状态的单据
     */
    public static void repair4rollBack(UpdateRule rule, Collection<?> billId) {
        // The bill ids are put into a new HashSet, so duplicate ids collapse to one before the
        // re-update.
        BalReUpdateParam param = new BalReUpdateParam(new HashSet(billId), null, true);
        param.addReUpdateRules(rule);
        BalManager.doReUpdate(param);
    }

    /**
     * 回滚状态修复重新记账(指定规则)
     * @param rules 记账规则
     * @param billId 回滚状态的单据
     */
    public static void repair4rollBack(List<UpdateRule> rules, Collection<?> billId) {
        BalReUpdateParam param = new BalReUpdateParam(new HashSet(billId), null, true);
        param.addReUpdateRules(rules);
        BalManager.doReUpdate(param);
    }

    /**
     * 按更新规则对单据重新记账
     * @param rule 更新规则
     * @param billIds 需要更新的单据
     * @throws KDBizException 规则不能是禁用的
     */
    public static void repairBillCreateSpData(UpdateRule rule, Set<Object> billIds) {
        // A disabled rule is rejected with KDBizException before any re-update starts.
        if(!rule.isEnable()) {
            throw new KDBizException(ResManager.loadKDString("规则不能是禁用的。", "RepairTaskUtil_0", "bos-biz-balance"));
        }
        BalReUpdateParam param = new BalReUpdateParam();
        param.setBillIds(billIds);
        param.addReUpdateRules(rule);
        param.setEnableUpdatedFs(true);
        BalManager.doReUpdate(param);
    }


    /**
     * 过滤归档主键重复性检查数据
     * @param bal 余额表
     * @param limitId 最小检查的Id
     * @param reCheckInfos 归档主键重复性检查数据
     * @return 归档单据Id
     */
    public static Set<Object> filterArchKeycol(BalanceTB bal, long limitId, List<ReCheckInfo> reCheckInfos) {
        // The keys are gathered into a set and passed to BalInnerUtil.filterArchKeycol with bal
        // and limitId. After that call, every record whose key is still in the set adds its bill
        // id. Duplicate bills collapse, and an empty key set returns an empty result.
        Set<String> keys = reCheckInfos.stream().map(reCheckInfo -> reCheckInfo.key).collect(Collectors.toSet());
        BalInnerUtil.filterArchKeycol(keys, bal, limitId);
        Set<Object> archBills = new HashSet<>(8);
        if (!keys.isEmpty()) {
            for (ReCheckInfo info : reCheckInfos) {
                if (keys.contains(info.key)) {
                    archBills.add(info.billId);
                }
            }
        }
        return archBills;
    }
}
