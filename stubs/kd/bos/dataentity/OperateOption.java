/*
 * Stand-in for the host platform's operation option, which no registry serves: the variables that
 * the host passes with an operation.
 */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/**
 * 操作参数
 */
public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }
}
