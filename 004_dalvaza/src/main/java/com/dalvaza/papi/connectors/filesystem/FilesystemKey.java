package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.papi.framework.connectors.container.ConnectorContainersCommon;
import com.dalvaza.papi.framework.source.adapter.Key;
import com.dalvaza.papi.framework.source.adapter.KeyContentMeta;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.SecurityMeta;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.log4j.Logger;

/**
 * Filesystem connector key for storing url
 */
public class FilesystemKey extends Key {
	private static Logger logger = Logger.getLogger("connectors.filesystem");

	public FilesystemConnector<? extends FilesystemKey> connector;
	protected FilesystemKey rootKey;
	protected FileInterface file;
	protected String category;
	protected boolean metasOnly;
	protected boolean enableSecurity;
	protected FilesystemRootPathConfig rootConf;

	/**
	 * Retrieve the key's category
	 * @return
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * Indicate if the key should be indexed as a file or as metas-only
	 * @return
	 */
	public boolean isMetasOnly() {
		return metasOnly;
	}

	/**
	 * Retrieve the actual file represented by the key
	 * @return
	 */
	public FileInterface getFile() {
		return file;
	}

	/**
	 * Get the security information associated with the key's file
	 */
	public Meta[] getSecurityMetas() throws IOException {
		// With security disabled or no file, the document is published with the public security
		// meta.
		if(!isSecurityEnabled() || file == null) {
			return new Meta[]{SecurityMeta.getPublicSecurityMeta()};
		}
		return file.getSecurityMetas();
	}

	/**
	 * Retrieve the root key for this key
	 * @return
	 */
	public FilesystemKey getRootKey() {
		// A root key has rootKey == null and is its own root.
		if(rootKey != null) {
			return rootKey;
		} else {
			return this;
		}
	}

	public boolean isSecurityEnabled() {
		return enableSecurity;
	}

	public void setRootConfig(FilesystemRootPathConfig rootConf) {
		// Children read the configuration through getRootKey(), so it is only stored on root keys.
		assert rootKey == null; //only set rootconfig for rootkeys
		this.rootConf = rootConf;
	}

	public FilesystemRootPathConfig getRootConfig() {
		return getRootKey().rootConf;
	}

	/**
	 * This constructor should only be used after building an actual
	 * {@link FileInterface} or {@link FilesystemKey} using a helper
	 * @param file the {@link FileInterface} object that will be backing this key
	 */
	public FilesystemKey(FilesystemConnector<? extends FilesystemKey> connector, String rootPath, FileInterface file, boolean metasOnly, boolean enableSecurity) throws IOException {
		super(rootPath, file.isDirectory());
		this.connector = connector;
		this.file = file;
		this.metasOnly = metasOnly;
		// Root keys keep category null, so their direct sub-directories start a new category
		// chain.
		this.rootKey = null;
		init(enableSecurity);
	}

	/**
	 * Construct a filesystem-based content key
	 * @param child the child filesystem object
	 * @param parentKey the parent filesystem object
	 * @param metasOnly if only metadata (name, path, etc) should be sent
	 * @throws IOException in case of any error retrieving underlying file
	 */
	public FilesystemKey(FilesystemConnector<? extends FilesystemKey> connector, FileInterface child, FilesystemKey parentKey, boolean metasOnly, boolean enableSecurity) throws IOException {
		super(child.getName(), child.isDirectory());
		// file must be assigned before the category logic and init() below read it.
		this.file = child;
		super.setParent(parentKey);
		this.connector = connector;
		this.metasOnly = metasOnly;
		this.rootKey = parentKey.getRootKey();

		// Directories extend the parent category and files inherit it, e.g. root/a/b gives dir a
		// "a", dir b "a/b", and a file in b "a/b".
		if(parentKey.getCategory() != null) {
			StringBuilder builder = new StringBuilder();
			builder.append(parentKey.getCategory());
			if(file.isDirectory()) {
				builder.append('/');
				builder.append(file.getName());
			}
			this.category = builder.toString();
		} else if(file.isDirectory()) {
			this.category = file.getName();
		}
		init(enableSecurity);
	}

	/**
	 * Construct a filesystem-based content key
	 * @param child path relative to parent key
	 * @param parentKey the parent filesystem object
	 * @param metasOnly if only metadata (name, path, etc) should be sent
	 * @throws IOException in case of any error retrieving underlying file
	 */
	public FilesystemKey(FilesystemConnector<? extends FilesystemKey> connector, String child, FilesystemKey parentKey, boolean metasOnly, boolean enableSecurity) throws IOException {
		this(connector, parentKey.getFile().getChild(child), parentKey, metasOnly, enableSecurity);
	}

	protected void init(boolean enableSecurity) {
		this.enableSecurity = enableSecurity;
		KeyContentMeta meta = new KeyContentMeta();
		// The original java.io.File is recorded only for backend-backed files; the absolute path
		// is always recorded.
		if(file != null && file instanceof FileBackendInterface) {
			File fsFile = FileBackendInterface.class.cast(file).getFile();
			if(fsFile != null) {
				meta.setOriginalFile(fsFile);
			}
		}
		meta.setOriginalFilename(file.getAbsolutePath());
		setContentMeta(meta);
	}

	/**
	 * Extract an encoded root portion from a filesystem URI
	 */
	public static String getRootFromUri(String uri) {
		// For "/My%20Root/dir", split gives ["", "My%20Root", "dir"], and this returns "My Root".
		final String[] paths = uri.split("/");
		try {
			if (paths.length < 2) {
				throw new RuntimeException("invalid URI: "+uri);
			}
			return URLDecoder.decode(paths[1], "utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * convert a complete encoded uri
	 *              and return the decoded local filesystem path
	 */
	public static String convertUriToPath(String uri) {
		final String[] paths = uri.split("/");
		final StringBuilder builder = new StringBuilder();
		try {
			// Element 0 is skipped, and segments are joined with the platform separator without a
			// leading one, e.g. "/root/a%20b" gives "root" + separator + "a b".
			for (int i = 1; i < paths.length; i++) {
				String segment = paths[i];
				final String subpath = '/' + segment;
				// For a container item, the identifier of its first container segment replaces it;
				// that segment is not URL-decoded.
				if (ConnectorContainersCommon.isContainerItem(subpath)) {
					final String[] csegs = ConnectorContainersCommon.getContainerSegments(subpath);
					if (csegs != null && csegs.length >= 1) {
						segment = ConnectorContainersCommon.getContainerIdentifierFromSegment(csegs[0]);
					}
				} else {
					segment = URLDecoder.decode(segment, "utf-8");
				}

				if (i != 1) {
					builder.append(File.separatorChar);
				}

				builder.append(segment);
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return builder.toString();
	}

	/**
	 * Tries to detect Directory traversal
	 * @param uri
	 * @param segment segment path component inside uri to test for traversal
	 */
	private static void checkPathSegment(String uri, String segment) {
		// Wrapping with slashes catches ".." alone, leading or trailing, and backslashes are
		// normalised. For example, "a\..\b" becomes "/a/../b/".
		if(("/" + segment.replace('\\', '/') + "/").indexOf("/../") != -1) {
			throw new SecurityException("illegal segment " + segment + " in URL " + uri);
		}
	}

	/**
	 * Build a key from an encoded filesystem URI, starting from its root segment
	 */
	public static <FSKey extends FilesystemKey> FSKey buildFilesystemKeyFromUri(FilesystemConnector<FSKey> connector, String uri, boolean metasOnly, boolean enableSecurity) throws IOException {
		final String[] paths = uri.split("/");
		final StringBuilder builder = new StringBuilder();
		FilesystemKey key = null;
		logger.trace("buildFilesystemKeyFromUri: "+uri);
		try {
			for (int i=0; i < paths.length; i++) {
				// Segments are decoded before the traversal check, so an encoded ".." is caught
				// too.
				final String segment = URLDecoder.decode(paths[i], "utf-8");
				checkPathSegment(uri, segment);
				if (i != 0) {
					logger.trace("buildFilesystemKeyFromUri: .. segment "+segment);
					// Segment 1 names the configured root; later segments are resolved as children
					// of the previous key.
					if (1 == i) {
						try {
							key = connector.buildStartKeyFromConf(segment, paths.length > 1);
						} catch (Exception e) {
							logger.warn("can not build root key: "+segment, e);
							// An unknown or unbuildable root yields null rather than an exception.
							return null;
						}
					} else {
						key = new FilesystemKey(connector, segment, key, metasOnly, enableSecurity);
					}

					builder.append(File.separatorChar);
					builder.append(segment);
				}
			}
			// A URI with fewer than two segments returns null.
			return (FSKey) key;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Build a key from an encoded filesystem URI, with content and security enabled
	 */
	public static FilesystemKey buildFilesystemKeyFromUri(FilesystemConnector<? super FilesystemKey> connector, String uri) throws IOException {
		return buildFilesystemKeyFromUri(connector, uri, false, true);
	}

	@Override
	public void free() {
		// Closeable file backends hold resources, so they are released before the base key is
		// freed.
		if(file instanceof Closeable) {
			Closeable cls = Closeable.class.cast(file);
			try {
				cls.close();
			} catch(IOException io) {
				logger.debug("exception while closing key", io);
			}
		}
		super.free();
	}
}
