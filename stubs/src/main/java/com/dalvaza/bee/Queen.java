/* Stand-in for the host platform's key lookup (the platform that runs connectors is not available here). */
package com.dalvaza.bee;

/** The platform's keys (such as "configDir"), read here from the Java system properties of the same name. */
public class Queen {
    public static Object getKey(String key) throws KeyNotFoundException {
        String value = System.getProperty(key);
        if (value == null) throw new KeyNotFoundException(key);
        return value;
    }
}
