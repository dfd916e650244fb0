/*
 * Holds the root paths as filesystem-specific entries and exposes them to the base class through
 * the generic rootPaths property. The generic setter is hidden, so configuration goes through
 * setFilesystemRootPaths.
 */
package com.dalvaza.papi.framework.connectors.example.multithreadedFilesystem;

import com.dalvaza.config.bean.IsHidden;
import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.papi.framework.connectors.GenericContainerMultiThreadedConnectorConfig;
import com.dalvaza.papi.framework.connectors.RootPathConfig;

/**
 * Configuration for the FilesystemConnector
 */
@CVComponentDescription("Filesystem multithreaded demo (java)")
public class FilesystemConnectorConfig extends GenericContainerMultiThreadedConnectorConfig {
	protected FilesystemConnectorRootPathConfig[] filesystemRootPaths;

	/* 
	 * conversion method to keep parameter rootPaths used by the base class
	 */
	public RootPathConfig[] getRootPaths() {
		// The array is returned as-is: by array covariance a FilesystemConnectorRootPathConfig[]
		// is a RootPathConfig[], so no conversion is needed.
		return filesystemRootPaths;
	}
	/* 
	 * hidden setter for rootPaths; root paths are set through setFilesystemRootPaths
	 */
	@IsHidden(true)
	public void setRootPaths(RootPathConfig[] rootPaths) {
		// Fails only when assertions are enabled; otherwise the call returns and leaves
		// filesystemRootPaths unchanged.
		assert(false);
	}
	
	public FilesystemConnectorRootPathConfig[] getFilesystemRootPaths() {
		return filesystemRootPaths;
	}

	@IsMandatory(false)
	@PropertyLabel("Root Paths")
	@PropertyDescription("Define root paths to crawl")
	public void setFilesystemRootPaths(FilesystemConnectorRootPathConfig[] conf) {
		// Not mandatory, so conf may be null, and getRootPaths then returns null as well.
		filesystemRootPaths = conf;
	}
	
	public static String[] getMethods() {
		// The single name listed is the suffix of setFilesystemRootPaths.
		return new String[] { "FilesystemRootPaths" };
	}
}
