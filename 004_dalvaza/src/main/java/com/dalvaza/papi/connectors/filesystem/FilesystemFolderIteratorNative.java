/*
 * Lists one directory's entry names through the native Directory helper and yields each accepted
 * entry as a FileExtended built on the base folder. hasNext reads ahead to the next entry the
 * filter accepts and keeps it in current; next hands it over and clears it. When the listing runs
 * out, the handle is closed.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.ostools.Directory;
import com.dalvaza.ostools.FileExtended;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class FilesystemFolderIteratorNative implements Iterator<File>, Closeable {
	protected Directory dir;
	protected final FileFilter filter;
	protected final File base;
	protected FileExtended current;
	private static Logger logger = Logger.getLogger("connectors.filesystem.enumeration");

	/**
	 * True only when both native helper classes can be loaded.
	 */
	public static boolean isAvailable() {
		try {
			Class.forName("com.dalvaza.ostools.Directory");
			Class.forName("com.dalvaza.ostools.FileExtended");
		} catch(Exception e) {
			return false;
		}
		return true;
	}

	public FilesystemFolderIteratorNative(final File dirFile, final FileFilter filter) throws IOException {
		this.base = dirFile;
		this.filter = filter;
		try {
			this.dir = new Directory(base);
			if(!hasNext()) {
				logger.trace("Directory appears to be empty: "+dirFile.getPath());
			}
		} catch(IOException io) {
			// Replaces the open failure with a message chosen from the path's state: missing, a
			// plain file, or otherwise not accessible.
			if(!dirFile.exists()) {
				throw new IOException("directory does not exist or can not be accesssed: "+io.getMessage());
			} else if(dirFile.isFile()) {
				throw new IOException("directory appears to be a file: "+io.getMessage());
			} else {
				throw new IOException("directory can not be accesssed: "+io.getMessage());
			}
		}
	}

	@Override
	public void close() {
		// Clearing the handle makes later calls from hasNext, the caller or finalize do nothing.
		if(dir != null) {
			dir.close();
			dir = null;
		}
	}

	@Override
	public boolean hasNext() {
		if(current == null && dir != null) {
			while(current == null && dir.hasNext()) {
				final String n = dir.next();
				final FileExtended f = new FileExtended(base, n);
				if(filter == null || filter.accept(f)) {
					current = f;
				}
			}
			if(current == null) {
				close();
			}
		}
		return current != null;
	}

	@Override
	public File next() {
		// Returns null instead of throwing once no entry is left.
		if(hasNext()) {
			try {
				return current;
			} finally {
				current = null;
			}
		}
		return null;
	}

	@Override
	public void remove() {

	}

	@Override
	protected void finalize() {
		close();
	}
}
