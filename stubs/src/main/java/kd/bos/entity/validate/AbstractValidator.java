// Stand-in for the host platform (kd.bos): base of validators; an entity with an error drops out
// of the operation.
package kd.bos.entity.validate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private final ValidateResult validateResult = new ValidateResult();

    /** Host use: binds the validator to the running operation. */
    public void initialize(ExtendedDataEntity[] dataEntities, OperateOption option) {
        this.dataEntities = dataEntities;
        this.option = option;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public abstract void validate();

    private void add(ExtendedDataEntity entity, String message, ErrorLevel level) {
        validateResult.getErrors().add(new ValidationErrorInfo("", entity.getDataEntity().getPkValue(),
                entity.getDataEntityIndex(), 0, getClass().getSimpleName(), getClass().getSimpleName(), message, level));
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        add(entity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity entity, String message) {
        add(entity, message, ErrorLevel.Error);
    }

    public void addWarningMessage(ExtendedDataEntity entity, String message) {
        add(entity, message, ErrorLevel.Warning);
    }
}
