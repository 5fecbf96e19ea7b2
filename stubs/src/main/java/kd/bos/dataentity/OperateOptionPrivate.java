// Stand-in for the host platform (kd.bos): the option object an operation runs with.
package kd.bos.dataentity;

import java.util.Map;

public class OperateOptionPrivate extends OperateOption {
    public Map<String, String> getVariables() {
        return variables;
    }
}
