/*
 * Holds the archive boundary of a modelled table: the archive type code, a limit id, and a limit
 * period derived from that id by BalUtil.calLimitPerById.
 */
package kd.bos.bal.business.archive;

import java.io.Serializable;

import kd.bos.bal.common.BalUtil;

/** 建模表的归档区间 */
public class SpDataArchInfo implements Serializable {
    public static final String ARCH_BY_PERIOD = "2";  // 按期间归档
    public static final String ARCH_BY_ID = "1";  // 按ID归档

    private final String archType;  // 归档方式：按期间或按ID
    private final int limitPer;
    private final long limitId;

    SpDataArchInfo(String archType, long limitId) {
        this.archType = archType;
        // The period is computed once at construction, so it always corresponds to limitId.
        this.limitPer = BalUtil.calLimitPerById(limitId);
        this.limitId = limitId;
    }

    public int getLimitPer() {
        return limitPer;
    }

    public long getLimitId() {
        return limitId;
    }

    /**
     * Only type "2" counts as archiving by period; any other code, including null, returns false.
     */
    public boolean isArchByPeriod() {
        return ARCH_BY_PERIOD.equals(archType);
    }

    @Override
    public String toString() {
        return "[archType=" + archType + ", limitPer=" + limitPer + ", limitId=" + limitId + "]";
    }
}
