/*
 * Configuration for remote Windows filesystem access over Kerberos v5, built on
 * FileConfigAuthDomainKDC and reusing its property list. Its validation only checks that the realm
 * and KDC in the authentication settings agree.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.config.bean.ConfigurationException;
import com.dalvaza.config.bean.MandatoryKeyMissingException;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;

/**
 * SmbFileWrapperKerberosConfig Bean bean.
 */
@PropertyLabel("Remote Windows filesystem with kerberos v5 advanced settings")
@CVComponentConfigClass(configClass = SmbFileWrapperKerberosConfig.class)
public class SmbFileWrapperKerberosConfig extends FileConfigAuthDomainKDC implements FileInterfaceConfig {

    public static String[] getMethods() {  
        return FileConfigAuthDomainKDC.getMethods();
    }

    /**
     * Null and empty both count as unset, and useNow is ignored. The check fails only when exactly
     * one of the two values is set: a domain with an empty KDC gives false != true, which throws.
     * Both set or both unset pass, and a null authentication skips the check entirely.
     */
    @Override
    public void checkConfig(boolean useNow) throws ConfigurationException, Exception  {
        ImpersonateConfigKerberos auth = getAuthentication();
        if (auth != null) {
            String kdc = auth.getKDC();
            String domain = auth.getDomain();        
            boolean kdcIsNull = (kdc == null || kdc.length() == 0);
            boolean domainIsNull = (domain == null || domain.length() == 0);
            if (kdcIsNull != domainIsNull) {
                throw new MandatoryKeyMissingException("both domain realm and KDC server must be set");
            }
        }
    }
}
