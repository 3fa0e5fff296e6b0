// Stand-in for the host platform: which properties of an entity become the columns of a filter grid.
package kd.bos.entity;

public class GetFilterFieldsParameter {
    private final MainEntityType entityType;
    private boolean needFieldCompareType = true;
    private boolean needFlexField = true;
    private boolean needAliasEmptyFieldProp = true;

    public GetFilterFieldsParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public boolean isNeedFieldCompareType() {
        return needFieldCompareType;
    }

    public void setNeedFieldCompareType(boolean needFieldCompareType) {
        this.needFieldCompareType = needFieldCompareType;
    }

    public boolean isNeedFlexField() {
        return needFlexField;
    }

    public void setNeedFlexField(boolean needFlexField) {
        this.needFlexField = needFlexField;
    }

    public boolean isNeedAliasEmptyFieldProp() {
        return needAliasEmptyFieldProp;
    }

    public void setNeedAliasEmptyFieldProp(boolean needAliasEmptyFieldProp) {
        this.needAliasEmptyFieldProp = needAliasEmptyFieldProp;
    }
}
