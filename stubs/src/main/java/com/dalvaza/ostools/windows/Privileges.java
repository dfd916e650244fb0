/* Stand-in for the platform's OS tools library (Windows privileges); Windows is not available here. */
package com.dalvaza.ostools.windows;

import java.io.IOException;

public class Privileges {
    /** Enabling a Windows privilege needs the Windows API, which this machine does not have. */
    public static void ensureEnabled(String privilege) throws IOException {
        throw new IOException("Windows privileges are not available on " + System.getProperty("os.name") + ": " + privilege);
    }
}
