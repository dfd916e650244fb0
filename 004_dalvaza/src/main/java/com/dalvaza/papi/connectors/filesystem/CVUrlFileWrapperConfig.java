/*
 * Configuration bean for the URL-resolved filesystem. It declares no properties, so getMethods
 * returns an empty list and checkConfig accepts any state without checking.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.config.bean.ConfigurationException;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;

/**
 * Configuration class for CVUrl
 */
@PropertyLabel("CVUrl advanced settings")
@CVComponentConfigClass(configClass=CVUrlFileWrapperConfig.class)
public class CVUrlFileWrapperConfig implements FileInterfaceConfig {
    public static String[] getMethods() {
        return new String[]{};
    }
    @Override
    public void checkConfig(boolean resolveOnline)
    throws ConfigurationException, Exception {
    }
}
