/*
 * Configuration for remote Windows filesystem access with NTLM settings; it reuses the fields of
 * FileConfigAuthDomain and adds no checks of its own.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.config.bean.ConfigurationException;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;

/**
 * SmbFileWrapperConfig Bean bean.
 */
@PropertyLabel("Remote Windows filesystem with NTLM advanced settings")
@CVComponentConfigClass(configClass = SmbFileWrapperConfig.class)
public class SmbFileWrapperConfig extends FileConfigAuthDomain implements FileInterfaceConfig {

    /**
     * Delegates to FileConfigAuth's property list, because this class declares no properties
     * itself.
     */
    public static String[] getMethods() {
        return FileConfigAuth.getMethods();
    }
    
    /**
     * Empty, so any settings pass validation whatever useNow is.
     */
    @Override
    public void checkConfig(boolean useNow) throws ConfigurationException, Exception {       
    }

}
