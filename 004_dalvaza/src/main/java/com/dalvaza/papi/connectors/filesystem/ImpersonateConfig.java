/*
 * Holds the optional logon domain for Windows impersonation settings; Impersonate's config
 * constructor passes getDomain() to logon together with the username and password getters
 * inherited from AuthConfig.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;

/**
 * ImpersonateConfig Bean bean.
 */
public class ImpersonateConfig extends AuthConfig {
    protected String domain;
    @IsMandatory(false)
    @PropertyDescription("User domain to crawl filesystem.")
    @PropertyLabel("Domain")
    public void setDomain(final String domain) {
        this.domain = domain;
    }
    
    public String getDomain() {
        return domain;
    }

    
    /**
     * Lists the property names, each matching a get/set suffix; Domain comes from this class.
     */
    public static String[] getMethods() {
        return new String[] {"Username", "Password", "Domain"};
    }
}
