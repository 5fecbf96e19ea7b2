// Stand-in for the host platform (kd.bos): the result of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ErrorLevel;

public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();
    private final Map<String, String> customData = new HashMap<>();
    private final List<IOperateInfo> infos = new ArrayList<>();
    private String message;

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return infos;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        infos.add(info);
    }

    public boolean isSuccess() {
        return infos.stream().noneMatch(i -> ((OperateErrorInfo) i).getLevel() == ErrorLevel.Error);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
