/*
 * Carries the input of a balance recalculation: which bills, which update rules to apply again,
 * and whether to roll back. It also holds an optional operation code and two flags, for updated
 * fields and for logging, that callers set after construction.
 */
package kd.bos.biz.balance.model;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * 重算参数：按指定规则对单据重新更新余额（或反向更新）。
 */
public class BalReUpdateParam {

    /**
     * Stays null after the no-argument constructor until setBillIds is called.
     */
    private Set<Object> billIds;
    /**
     * UpdateRule equality is by id, so adding a rule with an id already present keeps a single
     * entry.
     */
    private final Set<UpdateRule> reUpdateRules = new HashSet<>(4);
    /**
     * Set only through the three-argument constructor; there is no setter, so the no-argument
     * constructor leaves it false.
     */
    private boolean rollBack;
    /** 为空时按 rollBack 取 "#re_rollback#" 或 "#re_cal#" */
    private String op;
    private boolean enableUpdatedFs;
    private boolean saveLog;

    public BalReUpdateParam() {
    }

    /**
     * rules may be null.
     */
    public BalReUpdateParam(Set<Object> billIds, Collection<UpdateRule> rules, boolean isRollBack) {
        // The caller's set is stored by reference, not copied, so later changes to it show through
        // getBillIds.
        this.billIds = billIds;
        this.rollBack = isRollBack;
        if (rules != null) {
            this.reUpdateRules.addAll(rules);
        }
    }

    public void addReUpdateRules(UpdateRule rule) {
        reUpdateRules.add(rule);
    }

    public void addReUpdateRules(Collection<UpdateRule> rules) {
        // A null collection throws NullPointerException here, while the constructor skips a null
        // one.
        reUpdateRules.addAll(rules);
    }

    /**
     * Returns the live set, so callers can add or remove rules in place.
     */
    public Set<UpdateRule> getReUpdateRules() {
        return reUpdateRules;
    }

    public Set<Object> getBillIds() {
        return billIds;
    }

    public void setBillIds(Set<Object> billIds) {
        this.billIds = billIds;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public boolean isRollBack() {
        return rollBack;
    }

    public boolean isEnableUpdatedFs() {
        return enableUpdatedFs;
    }

    public void setEnableUpdatedFs(boolean enableUpdatedFs) {
        this.enableUpdatedFs = enableUpdatedFs;
    }

    public boolean isSaveLog() {
        return saveLog;
    }

    public void setSaveLog(boolean saveLog) {
        this.saveLog = saveLog;
    }
}
