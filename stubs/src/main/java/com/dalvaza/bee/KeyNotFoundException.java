/* Stand-in for the host platform's key lookup (the platform that runs connectors is not available here). */
package com.dalvaza.bee;

/** Thrown when the platform holds no value for a key. */
public class KeyNotFoundException extends Exception {
    public KeyNotFoundException(String key) {
        super("key not found: " + key);
    }
}
