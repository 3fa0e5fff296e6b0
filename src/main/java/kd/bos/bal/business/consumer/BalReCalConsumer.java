/*
 * Consumes recalculation messages, or runs one directly through run(). onMessage parses the JSON
 * into a ReUpdateMsg holding the enabled update rules that match, then takes a per-account,
 * per-balance semaphore slot. Without a slot the message is republished to bal.recal. With a slot,
 * doUpdate runs the update in a new transaction: it rebuilds ids and bill ids from the async info
 * table, calls BalManager.doReUpdate, and rolls back if any id vanished meanwhile. A deadlock gets
 * one retry, and async rows are deleted afterwards only when the check succeeded.
 */
package kd.bos.bal.business.consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.business.core.BalManager;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.BalReUpdateParam;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

import org.apache.commons.lang3.StringUtils;

/**
 * 重算消息消费者：按异步表记录重新更新余额
 * 超出信号量限制时重新发布消息
 */
public class BalReCalConsumer implements MessageConsumer, Runnable {
    /**
     * Message used by run(). Only the one-argument constructor sets it.
     */
    private Object msg;
    
    /**
     * Returns null, after a warning, when param is not a String, when no rule survives the filter,
     * or when ids is empty.
     */
    private ReUpdateMsg getParam(Object param) {
        ReUpdateMsg info = null;
        String ruleId = null;
        if (param instanceof String) {
            JSONObject json = JSON.parseObject((String) param);
            String op = json.getString("op");
            String billName = json.getString("bill");
            String balName = json.getString("bal");
            DBRoute occDb = DBRoute.of(json.getString("db"));
            ruleId = json.getString("ruleId");
            
            info = new ReUpdateMsg(occDb, op, billName, balName);
            List<UpdateRule> rules = new ArrayList<>(4);
            // With a ruleId, only that cached rule is used, and only if its balance and bill match
            // the message. Otherwise every cached rule for the balance and bill pair is taken.
            if (StringUtils.isNotBlank(ruleId)) {
                UpdateRule rule = UpdateRuleCache.getUpdateRuleFromCache(ruleId);
                if (rule.getBalanceNo().equals(balName) && rule.getEntityNumber().equals(billName)) {
                    rules.add(rule);
                }
            } else {
                rules.addAll(UpdateRuleCache.getUpdateRule(balName, billName));
            }

            // Keeps only rules that are enabled, match this operation and have an enabled balance
            // table.
            rules = rules.stream()
                .filter(candidate -> candidate.isEnable() && candidate.isMatchUpdate(op) && candidate.getBalanceTB().isEnable())
                .collect(Collectors.toList());
            
            if (!rules.isEmpty()) {
                info.getIds().addAll(json.getJSONArray("ids"));
                if (!info.getIds().isEmpty()) {
                    info.addRules(rules);
                    return info;
                }
            }
        }
        
        BalLogUtil.warn("BalReCalConsumer.getParam failed, ReUpdateMsg = {}, param = {}, ruleId = {}", info, param , ruleId);
        return null;
    }

    @Override
    public void onMessage(Object param, String messageId, boolean resend, MessageAcker acker) {
        boolean applied = false;
        try {
            BalLogUtil.info("BalReCalConsumer.onMessage start");

            ReUpdateMsg msg = getParam(param);
            if (msg == null) {
                return;
            }

            applied = applyHandle(msg);
            // A null acker, as passed by run(), means the message is not republished.
            if (!applied && acker != null) {
                BalMsgUtil.rePublish(param, "bal.recal");
            }

            BalLogUtil.info("BalReCalConsumer.onMessage end, applied = {}", applied);
        } catch (Throwable e) {
            BalLogUtil.saveError("BalReCalConsumer", "applied = " + applied + ", param = " + param, "onMessage", e);
        } finally {
            if (acker != null) {
                // The ack is sent in every case, including parse failure, errors and republish.
                // Any later retry comes only from rePublish.
                acker.ack(messageId);
            }
        }
    }

    private boolean applyHandle(final ReUpdateMsg msg) {
        String balName = msg.balName;
        int semaphoreLimit = BalConfig.loadBalConfig(balName).getReUpdateMsgSemaphore();
        // The limit is scoped to the current account and balance. Its size is the balance's
        // reUpdateMsgSemaphore setting.
        String semaphoreKey = RequestContext.getOrCreate().getAccountId() + "_ReUpdateMsg_" + balName;
        
        // The semaphore is closed when the block ends, whether or not acquire succeeded.
        try (BalSemaphore semaphore = BalMsgUtil.getOrCreate(semaphoreKey)) {
            if (semaphore.acquire(semaphoreLimit)) {
                doUpdate(msg);
                return true;
            } else {
                BalLogUtil.warn(
                        "BalReCalConsumer.applyHandle over limit: semaphoreKey={}, current={}, limit={} ",
                        semaphoreKey, semaphore.getCurrentCount(), semaphoreLimit);
            }
        }

        return false;
    }

    private void doUpdate(ReUpdateMsg param) {
        try {
            // Only a deadlock gets a second attempt, with isFirstTime false. Any other error, or a
            // failure on the retry, propagates to onMessage, where it is logged.
            tryUpdate(param, true);
        } catch (Throwable t) {
            if (!BalLogUtil.isDeadLockError(t)) {
                throw t;
            } else {
                //死锁时自动重试一次
                BalLogUtil.info("BalReCalConsumer has DeadLock : auto retry", t);
            }
            
            // The retry opens a fresh transaction inside tryUpdate. The first attempt's
            // transaction was already marked for rollback.
            tryUpdate(param, false);
        }

        //更新成功的，删除掉异步表记录
        BalMsgUtil.clearUpdateInfo(param);
    }

    private void tryUpdate(ReUpdateMsg param, boolean isFirstTime) {
        BalLogUtil.info("BalReCalConsumer.tryUpdate start, isFirstTime = {}", isFirstTime);
        
        // Any throwable marks this transaction for rollback before rethrowing, so a deadlocked
        // attempt leaves nothing committed before the retry.
        try (TXHandle tx = TX.requiresNew("BalReCalConsumer.tryUpdate")) {
            try {
                //按异步表中仍存在的记录重建id和单据id
                checkAndBuildBills(param);

                // Each row adds to both sets, so empty bill ids means ids is empty too. In that
                // case clearUpdateInfo deletes nothing.
                if (param.getBillIds().isEmpty()) {
                    return;
                }
                //更新对应单据
                BalReUpdateParam updateParam = new BalReUpdateParam(param.getBillIds(),
                        param.getRules(), false);
                updateParam.setOp(param.op);
                updateParam.setSaveLog(true);
                BalManager.doReUpdate(updateParam);
                //检查异步表记录是否仍存在，不存在则回滚
                BalMsgUtil.checkMsgExists(param, tx);
            } catch (Throwable t) {
                tx.markRollback();
                throw t;
            }
        }
    }

    private void checkAndBuildBills(ReUpdateMsg param) {
        // Replaces the message's ids and billIds in place with what the async table still holds
        // for those ids. Later steps and clearUpdateInfo see only these. Example: ids {1,2,3} with
        // row 2 gone leaves ids {1,3} and their bill ids, and logs lostIds {2}.
        String idStr = QFUtil.getIdsFilter(param.getIds());
        String sql = "SELECT FID,FBILLID FROM " + param.getBal().getOrCreateAsyncInfoTb(param.occDb)
            + " WHERE FID " + idStr;
        try (DataSet dataSet = DB.queryDataSet("checkAndBuildBills", param.occDb, sql)) {
            RowMeta rowMeta = dataSet.getRowMeta();
            int billIdIdx = rowMeta.getFieldIndex("FBILLID");
            int idIdx = rowMeta.getFieldIndex("FID");

            Set<Object> ids = param.getIds();
            Set<Object> oldIds = new HashSet<>(ids);
            Set<Object> billIds = param.getBillIds();

            int idsSize = ids.size();
            int billIdsSize = billIds.size();

            // The sets are cleared only after the query succeeded, and the old sizes are kept for
            // the log.
            ids.clear();
            billIds.clear();

            for (Row row : dataSet) {
                billIds.add(row.getLong(billIdIdx));
                ids.add(row.getLong(idIdx));
            }

            int newIdsSize = ids.size();
            int newBillIdsSize = billIds.size();
            BalLogUtil.info("BalReCalConsumer.checkAndBuildBills,idsSize= {} -> {}, billIdsSize= {} -> {}", idsSize, newIdsSize,
                    billIdsSize, newBillIdsSize);
            // Only a change in the id count triggers the lost-id warning.
            if (idsSize != newIdsSize) {
                oldIds.removeAll(ids);
                BalLogUtil.warn(
                        "BalReCalConsumer.checkAndBuildBills, lostIds = {}", oldIds);
            }
        }
    }
    
    public BalReCalConsumer() {
    }
    
    public BalReCalConsumer(Object msg) {
        this.msg = msg;
    }

    @Override
    public void run() {
        BalLogUtil.info("BalReCalConsumer.mockMsg start");
        // A direct run passes an empty message id and a null acker, so nothing is republished or
        // acked.
        onMessage(this.msg, "", true, null);
    }
}
