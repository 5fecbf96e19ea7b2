// Stand-in for the host platform (kd.bos): the options of an operation (text variables).
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {
    protected final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOptionPrivate();
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public void removeVariable(String name) {
        variables.remove(name);
    }
}
