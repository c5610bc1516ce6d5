/*
 * Stand-in for the salary platform library's calculation table transfer helper, which no registry
 * serves: the prefix is the setting swc.trans.schnumberpre.
 */
package kd.swc.hsbp.business.trans;

/**
 * 转存方案公共方法
 */
public class TransCaltableCommonHelper {

    /**
     * The scheme number prefix, read from the system property swc.trans.schnumberpre.
     */
    public static String getSchNumberPre() {
        return System.getProperty("swc.trans.schnumberpre");
    }
}
