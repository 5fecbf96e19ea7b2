// Stand-in for the host platform (kd.bos): an operation's error for one data entity.
package kd.bos.entity.operate.result;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {
    private final Object pkValue;
    private final String title;
    private final String message;
    private final ErrorLevel level;
    private final Map<String, String> errorCustInfos = new HashMap<>();

    public OperateErrorInfo(Object pkValue, String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.title = title;
        this.message = message;
        this.level = level;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public Map<String, String> getErrorCustInfos() {
        return errorCustInfos;
    }
}
