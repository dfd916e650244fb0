/* Stand-in for the host's native Windows tools (log on as another account, impersonate it); Windows only, not available here. */
package com.dalvaza.ostools.windows;

import java.io.IOException;

/** A Windows logon session. No Windows logon service is here, so logon is refused. */
public class Impersonate {
    private boolean logged;

    public void logon(String username, String password, String domain, int logonType) throws IOException {
        throw new IOException("cannot log on " + domain + "\\" + username + ": Windows logon is not available here");
    }

    public boolean isLogged() {
        return logged;
    }

    public void logoff() {
        logged = false;
    }

    public void impersonate() {
        if (!logged) {
            throw new IllegalStateException("not logged on");
        }
    }

    public void revert() {
    }
}
