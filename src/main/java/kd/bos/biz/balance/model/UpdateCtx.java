/*
 * The operation code, entity number and bill ids are fixed at construction. All other state
 * changes through setters, or through the live map and sets the getters return, so every holder of
 * the same instance sees the same data. The bill's entity type is loaded on first request and then
 * reused.
 */
package kd.bos.biz.balance.model;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bal.business.core.WaitType;
import kd.bos.bal.common.TxInfo;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * State of one balance update call: the bill operation, the transactions written per rule and how
 * the update ended.
 */
public class UpdateCtx {
    private final String op;
    private final String entityNumber;
    private final Set<Object> billIds;
    /**
     * Null until getBillType first loads it.
     */
    private MainEntityType billType;
    private Set<Object> entryIds;
    private String opAlias;
    private WaitType waitType;
    /**
     * Defaults to 0 until set.
     */
    private int xdbFlag;
    /** 0 the balance table decides, 1 force sync, 2 force async */
    private int forceType;
    private boolean reCalMode;
    private boolean enableUpdatedFs;
    /**
     * Outcome flags, all false until a setter changes them.
     */
    private boolean bizRollback;
    private boolean rollBackOver;
    private boolean overAndSuccess;
    /**
     * Keyed by a Long id; getTxInfo returns this live map, so callers fill it in place.
     */
    private final Map<Long, TxInfo> txInfo = new HashMap<>();
    /**
     * Insertion-ordered sets of balance names that callers fill through the getters; a name added
     * twice is kept once.
     */
    private final Set<String> allAsyncBals = new LinkedHashSet<>();
    private final Set<String> partAsyncBals = new LinkedHashSet<>();

    public UpdateCtx(String op, String entityNumber, Set<Object> billIds) {
        this.op = op;
        this.entityNumber = entityNumber;
        this.billIds = billIds;
    }

    public String getOp() {
        return op;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Set<Object> getBillIds() {
        return billIds;
    }

    public MainEntityType getBillType() {
        // Loads the metadata only while the field is null; a null result is looked up again on the
        // next call.
        if (billType == null) {
            billType = MetadataServiceHelper.getDataEntityType(entityNumber);
        }
        return billType;
    }

    /** null means all entries */
    public Set<Object> getEntryIds() {
        return entryIds;
    }

    public void setEntryIds(Set<Object> entryIds) {
        this.entryIds = entryIds;
    }

    public String getOpAlias() {
        return opAlias;
    }

    public void setOpAlias(String opAlias) {
        this.opAlias = opAlias;
    }

    public WaitType getWaitType() {
        return waitType;
    }

    public void setWaitType(WaitType waitType) {
        this.waitType = waitType;
    }

    public int getXdbFlag() {
        return xdbFlag;
    }

    public void setXdbFlag(int xdbFlag) {
        this.xdbFlag = xdbFlag;
    }

    public int getForceType() {
        return forceType;
    }

    public void setForceType(int forceType) {
        this.forceType = forceType;
    }

    public boolean isReCalMode() {
        return reCalMode;
    }

    public void setReCalMode(boolean reCalMode) {
        this.reCalMode = reCalMode;
    }

    public boolean isEnableUpdatedFs() {
        return enableUpdatedFs;
    }

    public void setEnableUpdatedFs(boolean enableUpdatedFs) {
        this.enableUpdatedFs = enableUpdatedFs;
    }

    public Map<Long, TxInfo> getTxInfo() {
        return txInfo;
    }

    public Set<String> getAllAsyncBals() {
        return allAsyncBals;
    }

    public Set<String> getPartAsyncBals() {
        return partAsyncBals;
    }

    public boolean isBizRollback() {
        return bizRollback;
    }

    public void setBizRollback(boolean bizRollback) {
        this.bizRollback = bizRollback;
    }

    public boolean isRollBackOver() {
        return rollBackOver;
    }

    public void setRollBackOver(boolean rollBackOver) {
        this.rollBackOver = rollBackOver;
    }

    public boolean isOverAndSuccess() {
        return overAndSuccess;
    }

    public void setOverAndSuccess(boolean overAndSuccess) {
        this.overAndSuccess = overAndSuccess;
    }
}
