/*
 * Lists a folder key's direct children. Each enumerates call takes one dir.listFiles() snapshot
 * into a FolderIterator, which wraps each entry as a child key of that folder.
 */
package com.dalvaza.papi.framework.connectors.example.multithreadedFilesystem;

import com.dalvaza.papi.framework.connectors.enumerable.SourceEnumerator;

import java.io.File;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * With this enumerator, we enumerate the sons of the given folder key
 */
public class FilesystemConnectorSourceEnumerator extends  SourceEnumerator<FilesystemConnectorKey> {

	protected static class FolderIterator
			implements Iterator<FilesystemConnectorKey>{

		protected FilesystemConnectorKey parent;
		protected int pos = 0;
		protected final File[] files;
		
		public FolderIterator(FilesystemConnectorKey key) {
			File dir = key.getFile();
			this.parent = key;
			// listFiles returns null when the path is not a readable directory, and hasNext then
			// reports no children.
			this.files = dir.listFiles();
		}
		
		@Override
		public boolean hasNext() {
			return this.files != null && this.pos < this.files.length;
		}

		@Override
		public FilesystemConnectorKey next()
		{
			if (pos >= files.length) {
				throw new NoSuchElementException();
			}
			// The order follows listFiles, which is unspecified.
			File file = files[pos++];
			// Child keys carry the parent, so they are named by file name only.
			return new FilesystemConnectorKey(file, this.parent);
		}

		@Override
		public void remove() {
		}
	}	
	
	@Override
	public Iterator<FilesystemConnectorKey> enumerates(FilesystemConnectorKey key) {
		return new FolderIterator(key);
	}
}
