package com.dalvaza.papi.connectors.filesystem;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;

/**
 * Folder iterator implemented with standard io.File
 * library, defined in JDK.
 */
public class FilesystemFolderIteratorStandard implements Iterator<File> {

	protected int pos=0;
	protected File[] files;
	private static Logger logger = Logger.getLogger("connectors.filesystem.enumeration");

	/**
	 * Constructor of the filesystem connector's resource iterator
	 * using standard IO library.
	 * @param dirFile dir to enumerate
	 */
	public FilesystemFolderIteratorStandard(File dirFile, FileFilter filter) throws IOException
	{
		// listFiles can throw at runtime, e.g. SecurityException; it is rethrown as IOException
		// with the same message.
		try {
			files = dirFile.listFiles(filter);
		} catch (Exception e ) {
			throw new IOException(e.getMessage());
		}

		// listFiles returns null on failure without a reason, so the cause is guessed from
		// exists() and isFile().
		if(files == null) {
			if(!dirFile.exists()) {
				throw new IOException("directory does not exist or can not be accesssed");
			} else if(dirFile.isFile()) {
				throw new IOException("directory appears to be a file");
			} else {
				throw new IOException("directory can not be accesssed");
			}
		} else if(files.length == 0) {
			logger.debug("Directory appears to be empty: "+dirFile.getPath());
		} else {
			logger.trace("Directory containswindows " +files.length + " files: "+dirFile.getPath());
		}
	}

	// ------------------------------------------------------------------------
	// -- Iterator interface implementation
	// ------------------------------------------------------------------------

	/**
	 * Check if next resource exist
	 *
	 * @return boolean If it exists : true, else false
	 */
	@Override
	public boolean hasNext() {
		// files is null only if the constructor threw, so this guard is defensive.
		if(files == null) return false;
		return pos < files.length;
	}

	/**
	 * Get the next available file
	 *
	 * @return the next file
	 */
	@Override
	public File next() {
		// All entries are listed up front; the iterator walks that snapshot and ignores later
		// changes on disk.
		if (pos >= files.length) {
			throw new NoSuchElementException();
		}
		return files[pos++];
	}

	/**
	 * Unsupported operation
	 */
	@Override
	public void remove() {
	}
}
