/*
 * Enumerates the contents of a filesystem key by handing it, with settings fixed at construction,
 * to a new FilesystemFolderIterator. The filter, name indexing, security, symbolic-link skipping,
 * recursion and size limit are the same for every enumeration.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.papi.framework.connectors.enumerable.SourceEnumerator;

import java.util.Iterator;

public class FilesystemSourceEnumerator<SKey extends FilesystemKey> extends SourceEnumerator<SKey> {
	protected final FileInterfaceFilter filter;
	protected final boolean indexNames;
	protected final boolean enableSecurity;
	protected final boolean skipDirectorySymbolicLinks;
	protected final boolean recursive;
	protected final long maxInputSize;
	
	public FilesystemSourceEnumerator(
		FileInterfaceFilter filter,
		boolean indexNames,
		boolean enableSecurity,
		boolean skipDirectorySymbolicLinks,
		boolean recursive,
		long maxInputSize
	) {
		this.filter = filter;
		this.indexNames = indexNames;
		this.enableSecurity = enableSecurity;
		this.skipDirectorySymbolicLinks = skipDirectorySymbolicLinks;
		this.recursive = recursive;
		this.maxInputSize = maxInputSize;
	}
	
	/**
	 * A new iterator is built on each call, so separate enumerations share no iteration state.
	 */
	@Override
	public Iterator<SKey> enumerates(SKey key) throws Exception {
		return new FilesystemFolderIterator<SKey>(
				key,
				filter,
				indexNames,
				enableSecurity,
				skipDirectorySymbolicLinks,
				recursive,
				maxInputSize);
	}
}
