/*
 * Turns filesystem keys into indexable documents: metadata, optional file content parts, a change
 * stamp and security metas. Non-security metadata is gathered through MetaCollector. In it, extra
 * metas supplied by the file come first and take precedence over the computed ones. A public URL
 * is derived from the root's transformation settings through getConfigOf and getLeafOfKey. Content
 * parts carry the file stream, a default-encoding hint and the result of the first matching MIME
 * rule. The maximum input size and the metas-only flag decide whether content is attached at all.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.papi.framework.connectors.RootPathConfig;
import com.dalvaza.papi.framework.source.adapter.SourceAdapter;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PartContainer;
import com.dalvaza.papi.helper.stream.ContentStreamSafe;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * The filesystem source adapter.
 * 
 * @param <SKey> The key type, must inherit from {@link FilesystemKey}
 */
public class FilesystemSourceAdapter<SKey extends FilesystemKey> extends SourceAdapter<SKey> {
	protected final FilesystemConnector<SKey> connector;
	protected String defaultEncoding;
	protected long maxInputSize;
	protected FileMimeConfig[] mimeConfig;
	
	/**
	 * Construction from parameters.
	 * @param connector The filesystem connector
	 * @param maxInputSize The maximum size for a file content to be fetched, in octets
	 * @param defaultEncoding The encoding to use (null for default/unknown)
	 * @param mimeConfig The MIME configuration elements
	 * @param filesystemRootPaths The root paths (unused)
	 */
	public FilesystemSourceAdapter(FilesystemConnector<SKey> connector, long maxInputSize, String defaultEncoding, FileMimeConfig[] mimeConfig, FilesystemRootPathConfig[] filesystemRootPaths) {
		// The filesystemRootPaths argument is not stored; root settings are reached later through
		// each key's root.
		this.connector = connector;
		// With no explicit encoding, the JVM's file.encoding system property becomes the default
		// hint for every part.
		if (defaultEncoding!=null) this.defaultEncoding = defaultEncoding;
		else this.defaultEncoding = System.getProperty("file.encoding");
		this.maxInputSize = maxInputSize;
		this.mimeConfig = mimeConfig;
	}
	
	public FilesystemSourceAdapter(FilesystemConnector<SKey> connector, long maxInputSize, String defaultEncoding, FilesystemRootPathConfig[] filesystemRootPaths) {
		// Passing null MIME rules makes updatePartMetas a no-op.
		this(connector, maxInputSize, defaultEncoding, null, filesystemRootPaths);
	}
	
	/**
	 * Assumes path starts with root followed by one separator, which the +1 drops. Root "/data"
	 * and path "/data/a/b.txt" give "a/b.txt". A path no longer than root, such as the root
	 * itself, gives "".
	 */
	protected static String getLeafOfKey(FilesystemKey key, String root) {
		String path = key.getFile().getAbsolutePath();
		if (path.length()>root.length()) {
			return path.substring(root.length()+1);
		} else return "";
	}
	
	/**
	 * A read-only pair of root id and root config; setValue always throws.
	 */
	protected static class ConfigEntry implements Map.Entry<String, FilesystemRootPathConfig> {
		protected final String key;
		protected final FilesystemRootPathConfig value;
		
		public ConfigEntry(String key, FilesystemRootPathConfig value) {
			this.key = key;
			this.value = value;
		}
		
		@Override
		public String getKey() { return key; }
		@Override
		public FilesystemRootPathConfig getValue() { return value; }
		@Override
		public FilesystemRootPathConfig setValue(FilesystemRootPathConfig arg0) {
			throw new RuntimeException("forbidden method");
		}
	}
	
	/**
	 * Returns null when the key has no root or the root has no config. Otherwise the config is
	 * cast to FilesystemRootPathConfig, which throws ClassCastException for another config type.
	 */
	protected static Map.Entry<String, FilesystemRootPathConfig> getConfigOf(FilesystemKey key) {
		FilesystemKey root = key.getRootKey();
		RootPathConfig conf = root!=null ? root.getRootConfig() : null;
		if (root==null||conf==null) return null;
		else return new ConfigEntry(root.getId(), FilesystemRootPathConfig.class.cast(conf));
	}
	
	/**
	 * Returns null unless the key's root has a transformation that is present and enabled.
	 * Example: root id "/data", file "/data/a b/c.txt", root path excluded, slash mode and URL
	 * escaping on. The segment becomes "a b/c.txt", then "a+b%2Fc.txt", and is wrapped in prefix
	 * and suffix.
	 */
	protected static String getPublicUrl(FilesystemKey key) {
		Map.Entry<String, FilesystemRootPathConfig> oconf = getConfigOf(key);
		if (oconf!=null) {
			PublicUrlTransformationConfig conf = oconf.getValue().getPublicUrlTransformation();
			if (conf!=null&&conf.enabled) {
				String path = oconf.getKey();
				String segment;
				if (conf.getIncludeRootPath()) {
					segment = key.getFile().getAbsolutePath();
				} else {
					segment = getLeafOfKey(key, path);
				}
				PublicUrlTransformationConfig.SeparatorMode mode = conf.getSeparatorMode();
				// Only slash and antislash modes rewrite separators, each converting the opposite
				// character; any other mode leaves the segment as is.
				if (mode.isSlash()||mode.isAntislash()) {
					char dst = (mode.isSlash())?'/':'\\';
					char src = (mode.isSlash())?'\\':'/';
					StringBuffer buf = new StringBuffer();
					for(int i=0;i<segment.length();i++) {
						char c=segment.charAt(i);
						if (c==src) buf.append(dst);
						else buf.append(c);
					}
					segment = buf.toString();
				}
				// An encoding failure leaves the segment unescaped rather than aborting.
				if (conf.getUrlEscape()) {
					try {
						segment = URLEncoder.encode(segment, "utf-8");
					} catch (UnsupportedEncodingException e) {}
				}
				return conf.getPrefix()+segment+conf.getSuffix();
			}
		}
		return null;
	}
	
	/**
	 * Keeps metas in insertion order plus a set of names already used.
	 */
	protected static class MetaCollector {
		protected final List<Meta> metas = new ArrayList<Meta>();
		protected final Set<String> map = new HashSet<String>();
		
		/**
		 * Adds a pair only if the value is non-null and no meta with that name exists yet, so the
		 * first value for a name wins.
		 */
		public void addMeta(String name, String value) {
			if (value!=null&&!hasMeta(name)) {
				replaceMeta(name, value);
			}
		}
		
		/**
		 * Appends even when the name already exists, so a name can appear several times.
		 */
		public void replaceMeta(String name, String value) {
			if (value!=null) { metas.add(new Meta(name, value)); map.add(name); }			
		}
		
		/**
		 * Adds unconditionally, including duplicate names.
		 */
		public void addMeta(Meta meta) {
			metas.add(meta); 
			map.add(meta.getName());
		}
		
		/**
		 * A time of 0 is treated as unknown and produces no meta; other values are formatted with
		 * Date.toString.
		 */
		public void addTimestamp(String name, long time) {
			if (time!=0) addMeta(name, new Date(time).toString());
		}
		
		public MetaContainer toMetaContainer() {
			MetaContainer res = new MetaContainer();
			for(Meta entry: metas) {
				res.addMeta(entry);
			}
			return res;
		}
		
		public boolean hasMeta(String key) {
			return map.contains(key);
		}
	}
	
	protected static MetaContainer getNonSecurityMetaContainerS(FilesystemKey key) throws IOException {
		FileInterface file = key.getFile();
		MetaCollector collect = new MetaCollector();
		// File-supplied metas are added before the computed ones, so they override computed metas
		// with the same name. A failure reading them is ignored and leaves only the computed
		// metas.
		try {
			Meta[] metas = file.getAdditionalMetas();
			if (metas!=null) {
				for(Meta meta: metas) collect.addMeta(meta);
			}
		} catch(IOException e ){
			// additional metas are optional, errors are ignored
		}
		String absolutePath = file.getAbsolutePath();
		collect.addTimestamp("lastmodifieddate", file.lastModified());
		collect.addTimestamp("lastaccessdate", file.lastAccess());
		collect.addTimestamp("creationdate", file.creation());
		collect.addMeta("file_path", absolutePath);
		collect.addMeta("file_name", file.getName());
		collect.addMeta("displayurl", file.getAbsolutePath());
		String publicUrl = getPublicUrl(key);
		if (publicUrl!=null) collect.addMeta("publicurl", publicUrl);
		if (key.getCategory()!=null) collect.addMeta("path", key.getCategory());
		// Size and extension apply only to regular files. The extension is the lowercased text
		// after the last dot: "a.TAR.GZ" gives "gz", and a name with no dot gets none.
		if(file.isFile()) {
			collect.addMeta("file_size", ""+file.length());
			String fileName = file.getName();
			int i = fileName.lastIndexOf('.');
			if (i!=-1) collect.addMeta("file_extension", fileName.substring(i+1).toLowerCase());
		}
		// Each parent URI is appended as a separate parent_uri meta. Any lookup failure is logged
		// at debug level and the metadata is still returned.
		if (key.connector.getInterconnectorService() != null) {
			try{
				for(String parentURI : key.connector.getInterconnectorService().getParentURIFromUID(absolutePath)) {
					collect.replaceMeta("parent_uri", parentURI);
				}
			} catch(Exception e) {
				logger.debug("Error retrieving parent URI while building PAPI document "+absolutePath,e);
			}
		}
		return collect.toMetaContainer();
	}
	
	@Override
	public MetaContainer getNonSecurityMetaContainer(SKey key) throws IOException {
		return getNonSecurityMetaContainerS(key);
	}
	
	/**
	 * Declares value types for a subset of the computed metas; a new map is built on each call.
	 */
	public static Map<String, String> getConnectorMetas() {
		HashMap<String, String> metas = new HashMap<String, String>();
		metas.put("lastmodifieddate", "date");
		metas.put("file_path", "string");
		metas.put("file_name", "string");
		metas.put("file_size", "numeric");
		metas.put("file_extension", "string");
		return metas;
	}
	
	/**
	 * Rules are tried in array order against the absolute path; rules without a pattern are
	 * skipped. Only the first rule whose pattern is found anywhere in the path applies. A hint
	 * rule sets MIME or encoding hints, while any other rule forces them.
	 */
	protected void updatePartMetas(Part part, String absolutePath) {
		if (mimeConfig==null) return;
		for(FileMimeConfig config: mimeConfig) {
			Pattern pattern = config.getRule();
			if (pattern==null) continue;
			Matcher match = pattern.matcher(absolutePath);
			if (match.find(0)) {
				String mime = config.getMime();
				String encoding = config.getEncoding();
				boolean isHint = config.isHint();
				if (mime!=null) {
					if (isHint) {
						logger.trace(absolutePath+" has hint MIME "+mime);
						part.setMimeHint(mime);
					} else {
						logger.trace(absolutePath+" has forced MIME "+mime);
						part.setCertifiedMime(mime);
					}
				}
				if (encoding!=null) {
					if (isHint) {
						logger.trace(absolutePath+" has hint Encoding "+encoding);
						part.setEncodingHint(encoding);
					} else {
						logger.trace(absolutePath+" has forced Encoding "+encoding);
						part.setEncoding(encoding);
					}
				}
				return;
			}
		}
	}
	
	protected void updatePartMetas(Part part, FileInterface file) {
		updatePartMetas(part, file.getAbsolutePath());
	}
	
	/**
	 * The default encoding is set as a hint first, so a matching MIME rule can replace it with its
	 * own hint or a forced encoding.
	 */
	protected Part createPartFromFileInterface(FileInterface file) throws Exception {
		ContentStreamSafe content = file.getContents();
		Part part = new Part(content);
		part.setEncodingHint(getDefaultEncoding());
		part.setFileName(file.getName());
		updatePartMetas(part, file);
		return part;
	}
	
	/**
	 * Folders always yield an empty container.
	 */
	@Override
	public PartContainer getPartContainer(SKey key) throws Exception {
		if (key.isFolder()) {
			return new PartContainer();
		} else {
			PartContainer res = new PartContainer();
			FileInterface file = key.getFile();
			// Content is attached only when the length is at most the limit and the key is not
			// metas-only. With a limit of 1000, a 1000-byte file is read and a 1001-byte file
			// yields an empty container.
			if (file.length()<=getMaxInputSize()&&!key.isMetasOnly()) {
				logger.trace(key.getFile().getAbsolutePath());
				Part part = createPartFromFileInterface(file);
				res.addPart(part);
			} else {
				logger.trace("file too large, empty container: "+key.getUri());
			}
			return res;
		}
	}
	
	/**
	 * Get the document stamp: the last modification time, followed by
	 * '#' and the security meta hash when security is enabled.
	 * 
	 * @param key
	 *            The document key
	 * @return The document stamp
	 */
	@Override
	public String getStamp(SKey key) throws IOException {
		String stamp = Long.toString(key.getFile().lastModified());
		// Adding the security hash makes the stamp change when permissions change, even if the
		// modification time does not. Example: time 12345 gives "12345#" followed by the hash.
		if (key.isSecurityEnabled()) {
			stamp = stamp + '#';
			stamp = stamp + getSecurityMetaHash(key);
		}
		return stamp;
	}

	/**
	 * Copies each of the key's security metas into a new container.
	 */
	@Override
	public MetaContainer getSecurityMetaContainer(SKey key) throws IOException {
		MetaContainer res = new MetaContainer();
		Meta[] metas = key.getSecurityMetas();
		for(Meta meta: metas) res.addMeta(meta);
		return res;
	}
	
	/**
	 * Matches case-insensitively either the exact identifier or that identifier followed by "-"
	 * and more text.
	 */
	protected static boolean isLocalAcl(String id) {
		id = id.toLowerCase();
		return id.equals("windows:s-1-5-18")||
		       id.startsWith("windows:s-1-5-18-")||
		       id.equals("windows:s-1-5-32")||
		       id.startsWith("windows:s-1-5-32-");
	}
	
	protected synchronized String getDefaultEncoding() {
		return defaultEncoding;
	}
	protected synchronized long getMaxInputSize() {
		return maxInputSize;
	}
	
	/**
	 * Shared by the static and instance methods of this class.
	 */
	private static Logger logger = Logger.getLogger("connectors.filesystem");
}
