/*
 * Wraps a java.io.File as a FileInterface for the filesystem connector. It answers type, time,
 * size and permission questions from a FileAttributes snapshot, and turns the file's ACL and
 * extended attributes into Meta lists. Attributes, ACL and extended attributes are each fetched on
 * first use and then kept for the life of the wrapper, so one instance reports the state seen at
 * that first call. Children and enumerated entries are built through getChild, so a subclass that
 * overrides it keeps its own type throughout a folder walk. Content reads go through getContents,
 * which checks existence, type and readability before getContentsFlags opens the stream.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.ostools.ACEntry;
import com.dalvaza.ostools.ACInfo;
import com.dalvaza.ostools.ACList;
import com.dalvaza.ostools.FileACL;
import com.dalvaza.ostools.FileAttributes;
import com.dalvaza.ostools.FileExtended;
import com.dalvaza.ostools.unix.ExtendedFileAttributes;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.SecurityMeta;
import com.dalvaza.papi.helper.stream.ContentStreamSafe;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

@CVComponentConfigClass(configClass=FileWrapperConfig.class)
public class FileWrapper implements FileInterface, FileBackendInterface {
	private static Logger logger = Logger.getLogger("connectors.filesystem");
	/**
	 * Static map shared by every wrapper, keyed by "type:token" and holding resolved account
	 * names; it is read and written only through cachedName under its own monitor.
	 */
	protected static final HashMap<String,String> cache = new HashMap<String,String>();
	/**
	 * Evaluated once at class load from the os.name property; it picks the prefix that every
	 * owner, group and ACL token gets, e.g. "unix:" + identifier when not on Windows.
	 */
	protected static final boolean isWindows = (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1);
	protected static final String aclPrefix = (isWindows ? "windows:" : "unix:");

	/**
	 * Default factory: canHandle accepts every root, so it serves when no more specific factory
	 * applies. The two-argument build takes the root path and both read flags from the root config
	 * and keepLocalSecurityMetas from the connector config; the one-argument form always throws.
	 */
	public static class Factory implements FileInterfaceFactory2 {
		@Override
		public boolean canHandle(FilesystemRootPathConfig rootConf) {
			return true;
		}
		@Override
		public FileInterface build(FilesystemConnectorConfig config,
				FilesystemRootPathConfig rootConf) throws IOException,
				IllegalArgumentException {
			String rootPath = rootConf.getRootKey();
			return new FileWrapper(new File(rootPath), config.getKeepLocalSecurityMetas(), rootConf.getUseNativeReaders(), rootConf.getUseDirectIO());
		}

		@Override
		public FileInterface build(FilesystemRootPathConfig rootConf)
				throws IOException, IllegalArgumentException {
			throw new IllegalArgumentException("not implemented");
		}
	}

	/**
	 * Resolves a token to a name or description once and memoises it. A lookup that throws or
	 * yields null is stored as "", so a failing token is not looked up again and callers must
	 * treat empty as unknown. The type only separates cache keys, so "user:" and "fulluser:" for
	 * the same token keep the name and the description apart.
	 */
	protected static String cachedName(String type, String token, boolean description) {
		synchronized (cache) {
			String name = cache.get(type+":"+token);
			if (name == null) {
				try {
					name = (description ? ACInfo.getDescription(token) : ACInfo.getName(token));
				} catch (Exception e) {}
				if (name == null)
					name = "";
				cache.put(type+":"+token, name);
			}
			return name;
		}
	}


	/**
	 * The file or folder this wrapper stands for.
	 */
	protected final File file;
	/**
	 * Passed unchanged to every child so a whole tree uses one setting; when false, tokens that
	 * FilesystemSourceAdapter.isLocalAcl flags are left out of the security metas.
	 */
	protected final boolean keepLocalSecurityMetas;
	protected final boolean useNativeReaders;
	protected final boolean useDirectIo;
	/**
	 * Lazily filled caches: null, or xattr_fetched false, means not yet fetched, and nothing
	 * clears them afterwards.
	 */
	protected FileAttributes attributes;
	protected ACList acl;
	protected boolean xattr_fetched;
	protected String[] xattr;

	/**
	 * Adapts the folder iterator's File items into FileInterface by looking each one up by name
	 * through this folder's getChild, so the child type follows the parent's class.
	 */
	protected class FileEnumeratorWrapper implements Iterator<FileInterface> {
		protected Iterator<File> it;
		public FileEnumeratorWrapper(Iterator<File> it) {
			this.it = it;
		}
		@Override
		public boolean hasNext() {
			return it.hasNext();
		}
		@Override
		public FileInterface next() {
			File next = it.next();
			FileInterface fi = getChild(next.getName());
			logger.trace("fs: next file is " + fi.getAbsolutePath() +
					" through " + fi.getClass().getName());
			return fi;
		}
		@Override
		public void remove() {
			it.remove();
		}
	}

	/**
	 * Bridges a FileInterfaceFilter to java.io.FileFilter. A null filter accepts everything; an
	 * IOException from the filter is rethrown unchecked because FileFilter.accept cannot declare
	 * it.
	 */
	public class FileFilterWrapper implements FileFilter {
		protected final FileInterfaceFilter filter;
		public FileFilterWrapper(FileInterfaceFilter filter) {
			this.filter = filter;
		}
		@Override
		public boolean accept(File pathname) {
			FileInterface child = getChild(pathname.getName());
			logger.trace("fs: accept? " + child.getAbsolutePath() +
					" through " + child.getClass().getName() +
					" parent " + FileWrapper.this.getClass().getName());
			try {
				return (filter != null ? filter.accept(child) : true);
			} catch (IOException io) {
				throw new RuntimeException(io);
			}
		}
	}

	public FileWrapper(File file, boolean keepLocalSecurityMetas, boolean useNativeReaders, boolean useDirectIo) {
		this.file = file;
		this.keepLocalSecurityMetas = keepLocalSecurityMetas;
		this.useNativeReaders = useNativeReaders;
		this.useDirectIo = useDirectIo;
	}

	protected FileAttributes getAttributes() {
		if (attributes == null)
			attributes = FileAttributes.getAttributes(file);
		return attributes;
	}

	protected String[] getExtendedAttributes() {
		// The flag is set before the list call, so a failed fetch is not retried and leaves xattr
		// null, which getAdditionalMetas treats as no attributes.
		if (!xattr_fetched) {
			xattr_fetched = true;
			try {
				xattr = ExtendedFileAttributes.list(file.getAbsolutePath());
			} catch (IOException io) {
				logger.trace("error while fetching extended file attributes", io);
			}
		}
		return xattr;
	}

	@Override
	public String getAbsolutePath() {
		return file.getAbsolutePath();
	}
	@Override
	public boolean isFile() { return getAttributes().isFile();}
	@Override
	public boolean isDirectory() { return getAttributes().isDirectory(); }
	@Override
	public boolean isLink() { return getAttributes().isLink(); }
	@Override
	public String getName() { return file.getName(); }
	@Override
	public long lastModified() { return getAttributes().lastModified(); }
	@Override
	public long lastAccess() { return getAttributes().lastAccess(); }
	@Override
	public long creation() { return getAttributes().creation(); }
	@Override
	public long length() { return getAttributes().length(); }
	@Override
	public boolean exists() { return getAttributes().exists(); }
	@Override
	public boolean canRead() { return getAttributes().canRead(); }
	@Override
	public FileInterface getChild(String name) {
		logger.trace(getClass().getName()+".getChild("+name+")");
		return new FileWrapper(new File(file, name), keepLocalSecurityMetas, useNativeReaders, useDirectIo);
	}

	/**
	 * Computes the ACL once and reuses it. It is read through FileExtended when file is one,
	 * else through FileACL.
	 */
	protected ACList getACList() throws IOException {
		if (acl == null) {
			if (file instanceof FileExtended) {
				FileExtended fe = FileExtended.class.cast(file);
				acl = fe.getACL();
			} else {
				acl = FileACL.getACL(file);
			}
		}
		return acl;
	}

	/**
	 * Builds one SecurityMeta per ACL entry whose flags carry the bit of value 4; all other
	 * entries are skipped. The identifier "*" becomes the public security token and any other
	 * becomes aclPrefix + identifier, with deny entries marked negative. An empty result is only
	 * logged, as a warning when the ACL itself had no entries.
	 */
	@Override
	public Meta[] getSecurityMetas() {
		try {
			ACList acl = getACList();
			ArrayList<Meta> m = new ArrayList<Meta>();
			for (ACEntry entry : acl.entries) {
				if ((entry.flags & 4) != 0) {
					String value = (entry.identifier.equals("*") ? SecurityMeta.getPublicSecurityToken() : aclPrefix + entry.identifier);
					if (keepLocalSecurityMetas || !FilesystemSourceAdapter.isLocalAcl(value)) {
						SecurityMeta s = new SecurityMeta(value);
						if (entry.deny)
							s.setNegative(true);
						m.add(s);
					}
				}
			}
			if (m.size() == 0) {
				if (acl.entries.length == 0)
					logger.warn("file has no ACL: " + getAbsolutePath());
				else
					logger.debug("file has no security tokens: " + getAbsolutePath());
			}
			return m.toArray(new Meta[0]);
		} catch (FileNotFoundException e) {
			logger.trace("could not fetch ACLs of " + getAbsolutePath(), e);
			return new Meta[] { SecurityMeta.getPublicSecurityMeta() };
		} catch (IOException e) {
			logger.trace("could not fetch ACLs of " + getAbsolutePath(), e);
			return new Meta[0];
		}
	}


	/**
	 * Keeps ASCII letters, digits, '_', '.' and '-' and replaces every other char with '_', one
	 * for one, so the length is kept; e.g. "user.mime type" becomes "user.mime_type" and "é"
	 * becomes "_".
	 */
	private static String asciiClean(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i=0;i<s.length();i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') ||
					(c >= 'A' && c <= 'Z') ||
					(c >= '0' && c <= '9') ||
					c == '_' || c == '.' || c == '-')
				sb.append(c);
			else
				sb.append('_');
		}
		return sb.toString();
	}

	/**
	 * Collects owner and group tokens with their resolved names, then one "true" meta for each
	 * FileAttributes flag that is set, then the extended attributes. A name is added only when
	 * non-empty, and a full name only after a plain name was found. ACL read errors are only
	 * traced, so attribute and xattr metas still come back.
	 */
	@Override
	public Meta[] getAdditionalMetas() throws IOException {
		ArrayList<Meta> m = new ArrayList<Meta>();
		try {
			ACList acl = getACList();
			if (acl.owner != null && acl.owner.length() != 0) {
				m.add(new Meta("owner_token", aclPrefix + acl.owner));
				String name = cachedName("user", acl.owner, false);
				if (name != null && name.length() != 0) {
					m.add(new Meta("owner_name", name));
					name = cachedName("fulluser", acl.owner, true);
					if (name != null && name.length() != 0)
						m.add(new Meta("owner_full_name", name));
				}
			}
			if (acl.group != null && acl.group.length() != 0) {
				m.add(new Meta("owner_group_token", aclPrefix + acl.group));
				String name = cachedName("group", acl.group, false);
				if (name != null && name.length() != 0) {
					m.add(new Meta("owner_group_name", name));
					name = cachedName("fullgroup", acl.group, true);
					if (name != null && name.length() != 0)
						m.add(new Meta("owner_group_full_name", name));
				}
			}
		} catch (FileNotFoundException e) {
			logger.trace("could not fetch ACLs of " + getAbsolutePath(), e);
		} catch (IOException e) {
			logger.trace("could not fetch ACLs of " + getAbsolutePath(), e);
		}
		if (getAttributes().isHidden())
			m.add(new Meta("file_is_hidden", Boolean.toString(true)));
		if (getAttributes().isLink())
			m.add(new Meta("file_is_link", Boolean.toString(true)));
		if (getAttributes().isReadOnly())
			m.add(new Meta("file_is_read_only", Boolean.toString(true)));
		if (getAttributes().isArchive())
			m.add(new Meta("file_is_archive", Boolean.toString(true)));
		if (getAttributes().isOffline())
			m.add(new Meta("file_is_offline", Boolean.toString(true)));
		if (getAttributes().isSystem())
			m.add(new Meta("file_is_system", Boolean.toString(true)));
		if (getAttributes().isTemporary())
			m.add(new Meta("file_is_temporary", Boolean.toString(true)));
		if (getAttributes().isCompressed())
			m.add(new Meta("file_is_compressed", Boolean.toString(true)));
		if (getAttributes().isEncrypted())
			m.add(new Meta("file_is_encrypted", Boolean.toString(true)));
		if (getAttributes().isDevice())
			m.add(new Meta("file_is_device", Boolean.toString(true)));
		if (getAttributes().isCharacter())
			m.add(new Meta("file_is_character", Boolean.toString(true)));
		if (getAttributes().isFifo())
			m.add(new Meta("file_is_fifo", Boolean.toString(true)));
		if (getAttributes().isSocket())
			m.add(new Meta("file_is_socket", Boolean.toString(true)));
		String[] attr = getExtendedAttributes();
		// attributes come as key/value pairs
		if (attr != null && attr.length != 0) {
			for (int i=0; i<attr.length; i+=2) {
				// Only the key goes through asciiClean to form the meta name; e.g. the pair
				// "user.my tag", "x" gives file_xattr_user.my_tag = x.
				String key = asciiClean(attr[i]);
				String value = attr[i+1];
				m.add(new Meta("file_xattr_" + key, value));
			}
		}
		return m.toArray(new Meta[0]);
	}


	/**
	 * The three checks use the overridable accessors, so a subclass can answer them under its own
	 * account. The flags pack the two options as bits, native readers 1 and direct I/O 2, e.g.
	 * both on gives 3.
	 */
	@Override
	public ContentStreamSafe getContents() throws Exception {
		if (!exists()) {
			throw new FileNotFoundException("file not found: " + getAbsolutePath());
		}
		if (isDirectory()) {
			throw new IOException("file is a directory: " + getAbsolutePath());
		}
		if (!canRead()) {
			throw new IOException("file is not readable: " + getAbsolutePath());
		}
		int flags = (useNativeReaders ? 1 : 0) |
		    (useDirectIo ? 2 : 0);
		return getContentsFlags(flags);
	}

	/**
	 * Checks readability again through java.nio before handing the file and flags to
	 * FilesystemContentStream; subclasses override this to open their own stream type.
	 */
	protected ContentStreamSafe getContentsFlags(int flags) throws Exception {
	  if (!Files.isReadable(file.toPath())) {
      throw new IOException("The file '" + file.getAbsolutePath() + "' is not readable");
	  }
		return new FilesystemContentStream(file, flags);
	}

	@Override
	public File getFile() {
		return file;
	}

	/**
	 * Uses the native folder iterator when FilesystemFolderIteratorNative reports it is available,
	 * else the standard one; both get the wrapped filter, whose accept builds a child for each
	 * entry.
	 */
	@Override
	public Iterator<FileInterface> enumerateFiles(FileInterfaceFilter filter)
			throws IOException {
		FileFilter fileFilter = new FileFilterWrapper(filter);
		logger.trace("enumerating " + file.getAbsolutePath());
		Iterator<File> it = (FilesystemFolderIteratorNative.isAvailable() ?
				new FilesystemFolderIteratorNative(file, fileFilter) :
				new FilesystemFolderIteratorStandard(file, fileFilter));
		return new FileEnumeratorWrapper(it);
	}

	@Override
	public Iterator<FileInterface> enumerateFiles() throws IOException {
		return enumerateFiles(null);
	}

}
