// Stand-in for the host platform (kd.bos): a validation message for one data entity.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
    private final int dataEntityIndex;

    public ValidationErrorInfo(String errorCode, Object pkValue, int dataEntityIndex, int rowIndex,
                               String validationRuleId, String title, String message, ErrorLevel level) {
        super(pkValue, title, message, level);
        this.dataEntityIndex = dataEntityIndex;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }
}
