// Stand-in for the host platform: which fields of an entity a filter grid offers.
package kd.bos.entity;

public class GetFilterFieldsParameter {
    private final MainEntityType entityType;
    private boolean needAliasEmptyFieldProp = true;

    public GetFilterFieldsParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setNeedFieldCompareType(boolean need) {
    }

    public void setNeedFlexField(boolean need) {
    }

    /** False leaves out fields stored in no column. */
    public void setNeedAliasEmptyFieldProp(boolean need) {
        this.needAliasEmptyFieldProp = need;
    }

    public boolean isNeedAliasEmptyFieldProp() {
        return needAliasEmptyFieldProp;
    }
}
