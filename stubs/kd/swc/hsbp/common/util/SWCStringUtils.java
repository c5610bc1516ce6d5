/*
 * Stand-in for the salary platform library's string utility, which no registry serves.
 */
package kd.swc.hsbp.common.util;

import java.util.Objects;

/**
 * 字符串工具
 */
public class SWCStringUtils {

    /**
     * Null-safe equality.
     */
    public static boolean equals(String first, String second) {
        return Objects.equals(first, second);
    }
}
