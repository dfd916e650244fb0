/* Stand-in for the host's native Windows tools (process privileges); Windows only, not available here. */
package com.dalvaza.ostools.windows;

/** Process privileges. Outside Windows a process has no such privileges to enable. */
public class Privileges {
    public static void ensureEnabled(String privilege) throws java.io.IOException {
        throw new java.io.IOException("cannot enable " + privilege + ": Windows privileges are not available here");
    }
}
