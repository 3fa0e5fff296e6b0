/*
 * Holds the input of a balance update after a bill operation. The entity number, operation code
 * and bill ids are fixed at construction. An alias, an entry subset, a wait type and an integer
 * flag can be set afterwards.
 */
package kd.bos.biz.balance.model;

import java.util.Set;

import kd.bos.bal.business.core.WaitType;

/**
 * 余额更新参数：单据执行操作后按其更新规则更新余额。
 */
public class BalUpdateParam {

    private String entityNumber;
    private String op;
    private Set<Object> billIds;
    private String opAlias;
    /** null 表示单据的全部分录 */
    private Set<Object> entryIds;
    /**
     * Stays null unless setWaitType is called.
     */
    private WaitType waitType;
    /**
     * Defaults to 0 when never set.
     */
    private int opFlag;

    /**
     * The id set is kept by reference, not copied.
     */
    public BalUpdateParam(String entityNumber, String op, Set<Object> billIds) {
        this.entityNumber = entityNumber;
        this.op = op;
        this.billIds = billIds;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getOp() {
        return op;
    }

    public Set<Object> getBillIds() {
        return billIds;
    }

    public String getOpAlias() {
        return opAlias;
    }

    public void setOpAlias(String opAlias) {
        this.opAlias = opAlias;
    }

    public Set<Object> getEntryIds() {
        return entryIds;
    }

    public void setEntryIds(Set<Object> entryIds) {
        this.entryIds = entryIds;
    }

    public WaitType getWaitType() {
        return waitType;
    }

    public void setWaitType(WaitType waitType) {
        this.waitType = waitType;
    }

    public int getOpFlag() {
        return opFlag;
    }

    public void setOpFlag(int opFlag) {
        this.opFlag = opFlag;
    }
}
