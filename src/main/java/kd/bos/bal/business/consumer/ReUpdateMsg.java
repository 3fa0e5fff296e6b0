/*
 * Holds one re-update request for a balance table: the database route, operation, bill and balance
 * names, the update rules to apply, the ids involved, and whether sending it succeeded. The
 * balance table and both id sets are created only on first access, so a message that never needs
 * them carries none.
 */
package kd.bos.bal.business.consumer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.db.DBRoute;

/**
 * 余额表重新更新消息
 */
class ReUpdateMsg implements Serializable {

    final DBRoute occDb;
    /**
     * 更新规则
     */
    private final List<UpdateRule> rules = new ArrayList<>(4);
    final String op;
    final String billName;
    /**
     * 余额表名
     */
    final String balName;
    /**
     * 余额表
     */
    private BalanceTB bal;
    /**
     * MQ或RPC发送状态
     */
    private boolean msgSuccess;

    /**
     * 业务单据id
     */
    private Set<Object> billIds;
    /**
     * Created on demand by getIds. toString reads the field directly, so it reports 0 without
     * creating the set.
     */
    private Set<Object> ids;

    ReUpdateMsg(DBRoute occDb, String op, String billName, String balName) {
        super();
        this.occDb = occDb;
        this.op = op;
        this.billName = billName;
        this.balName = balName;
    }

    BalanceTB getBal() {
        // The lookup by name runs on the first call, and later calls reuse the cached table.
        if (bal == null) {
            bal = BalanceTB.getBalanceTB(balName);
        }
        return bal;
    }

    List<UpdateRule> getRules() {
        return rules;
    }

    void addRule(UpdateRule rule) {
        // 规则为空
        if (rule == null) {
            return;
        }
        this.rules.add(rule);
    }

    void addRules(List<UpdateRule> rules) {
        // 规则为空
        if (rules == null) {
            return;
        }
        this.rules.addAll(rules);
    }

    void setMsgSuccess(boolean pubSuccess) {
        this.msgSuccess = pubSuccess;
    }

    Set<Object> getIds() {
        if (ids == null) {
            // A TreeSet keeps ids sorted and drops duplicates, but every element added must be
            // comparable with the others, for example all of type Long.
            ids = new TreeSet<>();
        }
        return ids;
    }

    boolean isMsgSuccess() {
        return msgSuccess;
    }

    Set<Object> getBillIds() {
        if (billIds == null) {
            billIds = new TreeSet<>();
        }
        return billIds;
    }

    @Override
    public String toString() {
        return "ReUpdateMsg [db=" + this.occDb.getRouteKey() + ", balName=" + this.balName + ", billName="
            + this.billName + ", op=" + this.op + ", rules.size = " + this.rules.size() + ", ids.size = "
            + (this.ids == null ? 0 : this.ids.size()) + "]";
    }
}
