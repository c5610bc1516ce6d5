/*
 * Stand-in for the host platform's resource manager, which no registry serves: it returns the text
 * it is given, filled from the arguments when there are any.
 */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

/**
 * 多语言资源
 */
public class ResManager {

    /**
     * The text, with {0}… filled from args when args are given.
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
