package kd.bos.entity.balance;

import kd.bos.dataentity.resource.ResManager;

/**
 * 余额表字段的业务类型。
 * The number is the constant's name (e.g. "DIM"); it is what a balance table's definition
 * (bal_balanceinfo entry colentry.datatype) and the version records store.
 */
public enum BizDataType {
    MAIN("主维度"), DIM("维度"), AUX("辅助"), COVER("覆盖"), RDD("冗余"),
    OCC("发生"), IN("收入"), OUT("发出"), INIT("期初"), BAL("结余"),
    YEAR_IN("年度收入"), YEAR_OUT("年度发出"), PER("期间"), ENDPER("结束期间");

    private final String text;

    BizDataType(String text) {
        this.text = text;
    }

    public String getNumber() {
        return name();
    }

    public String getName() {
        return ResManager.loadKDString(text, "BizDataType_" + ordinal(), "bos-biz-balance");
    }

    /**
     * Null when the number names no type.
     */
    public static BizDataType getType(String number) {
        for (BizDataType type : values()) {
            if (type.name().equals(number)) {
                return type;
            }
        }
        return null;
    }
}
