/*
 * Emptiness check in which null and "" count as empty; whitespace does not.
 */
package kd.bos.openapi.common.util;

public class StringUtil {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
