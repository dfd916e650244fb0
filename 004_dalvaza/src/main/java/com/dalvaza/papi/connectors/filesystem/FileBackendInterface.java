package com.dalvaza.papi.connectors.filesystem;

import java.io.File;

/**
 * interface used by FilesystemDocumentLoader to wrap both multithreaded and single threaded
 * way of accessing the file systems
 */
public interface FileBackendInterface {
	
	/**
	 * @return local filesystem handle to the specified FTP or local file
	 */
	public File getFile();
}
