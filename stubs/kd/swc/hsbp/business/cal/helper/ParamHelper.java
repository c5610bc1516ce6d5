/*
 * Stand-in for the salary platform library's calculation parameter helper, which no registry
 * serves.
 */
package kd.swc.hsbp.business.cal.helper;

/**
 * 计算参数
 */
public class ParamHelper {

    /**
     * True for a letter or _ followed by letters, digits or _; false for null or empty.
     */
    public static boolean isValidParameterName(String name) {
        return name != null && name.matches("[A-Za-z_][A-Za-z0-9_]*");
    }
}
