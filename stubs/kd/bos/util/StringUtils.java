/*
 * Stand-in for the platform's string helper: only the member this library calls.
 */
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
