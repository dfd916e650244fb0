/*
 * Configuration bean for HDFS advanced settings. It reuses FileConfigAuth's authentication
 * methods, and checkConfig accepts any settings without checking them.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.config.bean.ConfigurationException;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;

@PropertyLabel("HDFS advanced settings")
@CVComponentConfigClass(configClass=HDFSFileWrapperConfig.class)
public class HDFSFileWrapperConfig extends FileConfigAuth implements FileInterfaceConfig {
    public static String[] getMethods() {
        return FileConfigAuth.getMethods();
    }

    @Override
    public void checkConfig(boolean useNow) throws ConfigurationException, Exception {
    }
}
