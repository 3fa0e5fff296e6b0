// Stand-in for the host platform: string helpers (commons-lang semantics).
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isBlank(String s) {
        return org.apache.commons.lang3.StringUtils.isBlank(s);
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }
}
