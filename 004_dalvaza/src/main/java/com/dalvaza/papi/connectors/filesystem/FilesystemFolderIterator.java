package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.connector.InterConnectorService;
import com.dalvaza.connector.Query;
import com.dalvaza.papi.commons.queue.UserPayloadWithUri;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.log4j.Logger;

/**
 * Resource (source keys) iterator implementation for the filesystem connector. </br>
 *
 * @param <FSKey>
 *            the resource (source keys) type
 */

public class FilesystemFolderIterator<FSKey extends FilesystemKey> implements Iterator<FSKey>, Closeable {
	private static Logger logger = Logger.getLogger("connectors.filesystem");

	protected Iterator<FileInterface> iter;
	protected Iterator<ImmutablePair<String, UserPayloadWithUri<String, String>>> iteratorQueries = null;

	protected boolean indexNames;
	protected FileInterfaceFilter filter;
	protected boolean enableSecurity;
	protected FSKey key;
	protected FSKey singleKey;
	protected InterConnectorService service;

	/**
	 * Constructor of the filesystem connector's resource iterator </br>
	 * if an "interconnector" service is available, its messages queue is polled for queries </br>
	 *
	 * @param key
	 *            the key to enumerate
	 * @param filter
	 *            a filesystem filter applied on files
	 * @param indexNames
	 *            filesystem flag indicating if documents's names must be indexed
	 * @param enableSecurity
	 * 			  boolean indicating if permissions are indexed with each document
	 * @param skipDirectorySymbolicLinks boolean indicating if symbolic links should be skipped
	 * @param recursive boolean indicating if files and folders should be crawled recursively
	 * @param maxInputSize maximum input size (not used here)
	 * @throws Exception Thrown if cant list or cant access files in folder
	 */
	public FilesystemFolderIterator(FSKey key, FileInterfaceFilter filter, boolean indexNames, boolean enableSecurity, boolean skipDirectorySymbolicLinks, boolean recursive, long maxInputSize)
			throws Exception
	{

		// When names are indexed, every entry must be enumerated so rejected files can still be
		// sent as metas-only. The content filter is then applied in next() instead.
		this.filter = filter;
		try {
			FileInterfaceFilter enumFilter;
			if(indexNames) {
				// Without link skipping or recursion there is nothing to restrict, so enumeration
				// is unfiltered.
				if(!skipDirectorySymbolicLinks && !recursive) {
					enumFilter = null;
				} else {
					// A match-all name pattern: only the link-skipping and recursion settings
					// restrict this filter.
					final FileNameFilter f = new FileNameFilter(Pattern.compile(".*"), -1, recursive);
					if(skipDirectorySymbolicLinks) {
						f.skipDirectorySymbolicLinks();
					}
					enumFilter = f;
				}
			} else {
				enumFilter = filter;
			}
			if (key.isFolder()) {
				FileInterface dirFile = key.getFile();
				iter = dirFile.enumerateFiles(enumFilter);
			} else {
				// A file key yields exactly itself once through next().
				singleKey = key;
			}
			this.indexNames = indexNames;
			this.enableSecurity = enableSecurity;
			this.key = key;
		} catch (Exception e ) {
			String message = e.getMessage();
			final String desc = message != null ? message : e.getClass().getName();
			final String s = "Directory "+ key.getFile().getAbsolutePath() + " can not be listed: "+desc;
			logger.trace(s, e);
			// A listing failure is recorded as a scan warning and in the connector log before
			// being rethrown.
			key.connector.getState().currentScan.warnings.add(s);
			key.connector.getLogger().warn(s);
			throw e;
		}

		// Failures here are only traced; the iterator still enumerates the directory.
		try {
			service = key.connector.getInterconnectorService();
			if(service != null) {
				service.pollMessageQueue();

				// Get all queries remaining in the queue
				final Iterable<ImmutablePair<String, UserPayloadWithUri<String, String>>> tripletIterable = service.getQueries();
				iteratorQueries = tripletIterable.iterator();
			}
		} catch (Exception e ) {
			String message = e.getMessage();
			final String desc = message != null ? message : e.getClass().getName();
			final String s = "Directory " + key.getFile().getAbsolutePath() + " can not be listed: " + desc;
			logger.trace(s, e);
		}

	}

	/**
	 * Check if next resource exist
	 *
	 * @return boolean If it exists : true, else false
	 */
	@Override
	public boolean hasNext() {
		// Three sources are merged: directory entries, the single file key, and queued
		// interconnector queries.
		return  (iter != null && iter.hasNext()) || singleKey != null || (iteratorQueries != null && iteratorQueries.hasNext());
	}

	/**
	 * Get the next available resource
	 *
	 * @return source key A resource's enumeration
	 */
	@Override
	public FSKey next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		// Queued queries are served before directory entries.
		if(iteratorQueries != null && iteratorQueries.hasNext()) {
			try {
				final ImmutablePair<String, UserPayloadWithUri<String, String>> triplet = iteratorQueries.next();
				final UserPayloadWithUri<String, String> queryAndFlags = triplet.getRight();
				final Query query = service.getSerializer().deserialize(queryAndFlags.getValue());
				final String checkpoint = triplet.getLeft();
				final String filepath = query.getUID();

				try {
					// The job is acknowledged before the key is built; a failed acknowledgement is
					// only logged.
					service.notifyEndOfQueryJob(checkpoint);
				} catch (Exception e) {
					logger.warn("Error while notifying end of query job to storage");
				}

				final FilesystemRootPathConfig filesystemRootPathConfig = new FilesystemRootPathConfig();
				filesystemRootPathConfig.setRootKey(filepath);
				filesystemRootPathConfig.setFolder(false);

				final FilesystemConnectorConfig connectorconfig = key.connector.getConnectorConfig();
				final FilesystemKey skey = new FilesystemKey(key.connector, filepath, connectorconfig.createFileFromRootPath(filesystemRootPathConfig), false, true);
				return (FSKey) skey;
			} catch (Exception e) {
				logger.error("Error while adding a root key ", e);
			}
			// Any failure while building the queued key yields null here, so callers of next()
			// must tolerate null.
			return null;
		} else {
			if (singleKey != null) {
				try {
					// Returns the single key once, then clears it so hasNext() can become false.
					return singleKey;
				} finally {
					singleKey = null;
				}
			}
			FileInterface res = iter.next();
			key.connector.getLogger().trace("Next file: "+res.getAbsolutePath());
			try {
				if(res.isDirectory()) {
					// Directories are never metas-only.
					return (FSKey)new FilesystemKey(key.connector, res, key, false, enableSecurity);
				} else {
					// A file rejected by the filter is still returned when names are indexed, but
					// marked metas-only.
					final boolean metasOnly = indexNames && !filter.accept(res);
					return (FSKey)new FilesystemKey(key.connector, res, key, metasOnly, enableSecurity);
				}
			} catch(IOException io) {
				// Iterator.next() cannot throw checked exceptions, so the IOException is wrapped.
				throw new RuntimeException(io);
			}
		}
	}

	@Override
	public void remove() {
		iter.remove();
	}

	@Override
	public void close() throws IOException {
		// Only closeable enumerations hold resources; nulling iter makes close() idempotent.
		if(iter != null && iter instanceof Closeable) {
			((Closeable)iter).close();
			iter = null;
		}
	}
}
