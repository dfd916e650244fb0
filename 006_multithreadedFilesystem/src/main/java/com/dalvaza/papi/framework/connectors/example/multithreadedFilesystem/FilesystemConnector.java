/*
 * Connects the generic multithreaded container crawler to the local filesystem. The constructor
 * hands the config to the base class and keeps its root paths. The factory methods supply the
 * adapter that reads metadata and content, and the enumerator that lists a folder's children, all
 * keyed by FilesystemConnectorKey.
 */
package com.dalvaza.papi.framework.connectors.example.multithreadedFilesystem;

import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.framework.connectors.ConnectorConfigCheck;
import com.dalvaza.papi.framework.connectors.GenericContainerMultiThreadedConnector;
import com.dalvaza.papi.framework.connectors.enumerable.SourceEnumerator;
import com.dalvaza.papi.framework.source.adapter.SourceAdapter;

import java.io.File;

/**
 * A simple filesystem example
 **/
@CVComponentConfigClass(configClass = FilesystemConnectorConfig.class, configCheckClass = ConnectorConfigCheck.class)
public class FilesystemConnector extends GenericContainerMultiThreadedConnector<FilesystemConnectorKey> {
	protected FilesystemConnectorRootPathConfig[] filesystemRootPaths;

	public FilesystemConnector(FilesystemConnectorConfig config) throws Exception 
	{
		super(config);
		// Root paths are read only after super(config) returns, so this field is still null while
		// the base constructor runs.
		filesystemRootPaths = config.getFilesystemRootPaths();
	}
	
	protected SourceAdapter<FilesystemConnectorKey> buildSourceAdapter() throws Exception {
		return new FilesystemConnectorSourceAdapter();
	}

	protected SourceEnumerator<FilesystemConnectorKey> buildSourceEnumerator() throws Exception {
		return new FilesystemConnectorSourceEnumerator();
	}

	@Override
	protected FilesystemConnectorKey buildStartKeyFromConf(String configKey, boolean isFolder) throws Exception {
		// A null config key gives a null start key; isFolder is ignored because the key asks the
		// File itself whether it is a directory.
		return configKey != null ? new FilesystemConnectorKey(new File(configKey)) : null;
	}

	/**
	 * Here we decode the URI and return the matching filesystem key
	 */
	@Override
	public FilesystemConnectorKey getKeyFromUri(String uri) {
		// See buildFilesystemKeyFromUri for how the URI segments are joined into a path.
		return FilesystemConnectorKey.buildFilesystemKeyFromUri(uri);
	}
	
}
