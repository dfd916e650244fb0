/*
 * Configuration for an FTP file wrapper that adds nothing to FileConfigAuth: it reuses that
 * class's method list and accepts any configuration.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.config.bean.ConfigurationException;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;

@PropertyLabel(value = "FTP advanced settings")

@CVComponentConfigClass(configClass = FTPFileWrapperConfig.class)

public class FTPFileWrapperConfig extends FileConfigAuth implements FileInterfaceConfig {

	/**
	 * Static methods are hidden, not overridden, so this delegates explicitly to the parent's
	 * list.
	 */
	static public String[] getMethods() {
		return FileConfigAuth.getMethods();
	}

	/**
	 * Never throws, whatever useNow is.
	 */
	@Override
	public void checkConfig(boolean useNow) throws ConfigurationException, Exception {
		// Nothing to check
	}
}
