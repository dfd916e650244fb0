/* Stand-in for the platform's runtime utilities: facts about the running system. */
package com.dalvaza.util;

public final class RuntimeUtils {
    private RuntimeUtils() {
    }

    /** Whether the JVM runs on AIX. */
    public static boolean isAIX() {
        return System.getProperty("os.name", "").toLowerCase().contains("aix");
    }
}
