// Stand-in for the host platform: base of an operation's validators; errors drop their data entity from the operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private String operateKey;
    private ExtendedDataEntity[] dataEntities;
    private final List<String> errors = new ArrayList<>();
    private final List<ExtendedDataEntity> failed = new ArrayList<>();

    public abstract void validate();

    public void initialize(String operateKey, ExtendedDataEntity[] dataEntities) {
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        failed.add(dataEntity);
        errors.add(message);
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<ExtendedDataEntity> getFailed() {
        return failed;
    }
}
