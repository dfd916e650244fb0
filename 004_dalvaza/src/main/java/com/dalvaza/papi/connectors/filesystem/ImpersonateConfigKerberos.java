/*
 * Adds a Kerberos KDC to the impersonation settings and relabels the inherited domain as a realm;
 * SmbFileWrapperKerberosConfig.checkConfig reads both values and requires them to be set together
 * or left empty.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;

/**
 * ImpersonateConfigKerberos Bean bean.
 */
public class ImpersonateConfigKerberos extends ImpersonateConfig {
    protected String kdc;

    /**
     * Overridden only to change the label and description; it writes the same inherited domain
     * field.
     */
    @Override
    @IsMandatory(false)
    @PropertyDescription("User domain realm to crawl filesystem.")
    @PropertyLabel("Domain realm")
    public void setDomain(final String domain) {
        this.domain = domain;
    }

    @IsMandatory(false)
    @PropertyDescription("Kerberos Key Distribution Center")
    @PropertyLabel("KDC")
    public void setKDC(final String kdc) {
        this.kdc = kdc;
    }
    
    public String getKDC() {
        return kdc;
    }

    
    /**
     * Static, so it hides rather than overrides the parent list; KDC follows the three inherited
     * names.
     */
    public static String[] getMethods() {
        return new String[] {"Username", "Password", "Domain", "KDC"};
    }
}
