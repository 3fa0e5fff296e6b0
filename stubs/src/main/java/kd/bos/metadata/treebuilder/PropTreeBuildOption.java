// Stand-in for the host platform: which properties a field tree offers (primary key, stored fields only, property
// classes, fields like a given property).
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropTreeBuildOption {
    private boolean includePKField;
    private boolean onlyPhysicsField;
    private final List<Class<?>> matchedClassTypes = new ArrayList<>();
    private IDataEntityProperty matchedProperty;

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public boolean isOnlyPhysicsField() {
        return onlyPhysicsField;
    }

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
        this.onlyPhysicsField = onlyPhysicsField;
    }

    public List<Class<?>> getMatchedClassTypes() {
        return matchedClassTypes;
    }

    public void addMatchedClassTypes(Class<?>[] types) {
        for (Class<?> type : types) {
            matchedClassTypes.add(type);
        }
    }

    public IDataEntityProperty getMatchedProperty() {
        return matchedProperty;
    }

    public void setMatchedProperty(IDataEntityProperty matchedProperty) {
        this.matchedProperty = matchedProperty;
    }

    /** Master properties of base data: the stand-in's base data have none, so there is nothing to add. */
    public void setIncludeAllMasterProps(boolean includeAllMasterProps) {
    }
}
