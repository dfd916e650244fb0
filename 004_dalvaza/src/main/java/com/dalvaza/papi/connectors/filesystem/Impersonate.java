package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.ostools.windows.Privileges;

import java.io.IOException;

/**
 * Logon user with windows impersonate.
 * The constructor calls logon().
 *
 */
public class Impersonate {
    
    /** Logon as username. */
    protected String username;
    /** Logon's password. */
    protected String password;
    /** logon's domain. */
    protected String domain;
    /** Windows impersonate native API. */
    protected com.dalvaza.ostools.windows.Impersonate impersonate;
    
    /**
     * Impersonate construct.
     * @param username the user name
     * @param password the password
     * @param domain the domain
     * @throws Exception
     */
    public Impersonate(final String username,
                       final String password,
                       final String domain) throws Exception {
        // Logs on immediately, so a constructed instance already holds a logon session or the
        // constructor has thrown.
        init(username, password, domain);
    }
    
    /**
     * Impersonate construct.
     * @param config the Impersonate config bean
     * @throws Exception
     */
    public Impersonate(final ImpersonateConfig config) throws Exception {
        init(config.getUsername(), config.getPassword(), config.getDomain());
    }
    
    
    /**
     * Logon as user.
     * @throws IOException
     * @throws IllegalArgumentException
     */
    public void logon() throws IOException, IllegalArgumentException {
        // The trailing 1 is passed through to the native logon as is; its meaning lies in the
        // native API.
        impersonate.logon(username, password,
            domain, 1);
    }
    
    
    /**
     * Logoff user.
     * @throws IOException
     * @throws IllegalArgumentException
     */
    public void logoff() throws IOException, IllegalArgumentException {
        // Guarded so that calling logoff twice, or after a failed logon, does not reach the native
        // logoff.
        if (impersonate.isLogged()) {
            impersonate.logoff();
        }
    }
    
    /** Copy this impersonate object.
     * @throws Exception
     */
    public Impersonate copy() throws Exception {
        // Builds a fresh instance from the stored credentials, which performs a new logon instead
        // of sharing this session.
        Impersonate result = new Impersonate(username, password, domain);
        return result;
    }

    /**
     * Call the impersonate api.
     */
    public void impersonate() {
        impersonate.impersonate();
    }

    /**
     * Call the revert api.
     */
    public void revert() {
        impersonate.revert();
    }

    @Override
    protected void finalize() throws IOException, IllegalArgumentException {
        // Releases the native logon session if the object is collected without an explicit logoff.
        logoff();  
    }

    /**
     * Init Impersonate.
     * @param username the user name
     * @param password the password
     * @param domain the domain
     * @throws Exception 
     */
    protected void init(final String username,
                        final String password,
                        final String domain) throws Exception {
        // Checks the platform first, so non-Windows hosts fail with a clear message before the
        // native class is touched.
        if (System.getProperty("os.name").toLowerCase().indexOf("windows") == -1) {
            throw new Exception("impersonification is only available on Windows");
        }
        if (!isImpersonateAvailable()) {
            throw new Exception("impersonification API is not available");
        }
        // The privilege must be enabled before logon, because impersonation needs it.
        Privileges.ensureEnabled("SeImpersonatePrivilege");

        this.username = username;
        this.password = password;
        this.domain = domain;
        // Fields are set before logon(), which reads them.
        this.impersonate = new com.dalvaza.ostools.windows.Impersonate();
        logon();
    }
    
    /**
     * Return true if the native impersonation API is available.
     * @return a boolean
     */
    public static boolean isImpersonateAvailable() {
        try {
            // Only probes that the class can be loaded; a missing native library class yields
            // false instead of an error.
            Class.forName("com.dalvaza.ostools.windows.Impersonate");
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
