/* Stand-in for the platform's OS tools library (Windows logon and impersonation); Windows is not available here. */
package com.dalvaza.ostools.windows;

import java.io.IOException;

/** A Windows logon session for impersonation: logon fails here, so nothing is ever impersonated. */
public class Impersonate {
    private boolean logged;

    public void logon(String username, String password, String domain, int logonType) throws IOException {
        throw new IOException("Windows logon is not available on " + System.getProperty("os.name") + " for " + username);
    }

    public boolean isLogged() {
        return logged;
    }

    public void logoff() {
        logged = false;
    }

    public void impersonate() {
        throw new IllegalStateException("not logged on");
    }

    public void revert() {
    }
}
