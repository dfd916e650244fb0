/*
 * Presents an FTP or FTPS location as a FileInterface. The root object is built from a URI and
 * credentials, and child objects are built from FTPFile entries listed on the server. Methods that
 * need the server acquire a shared FTPServerRefCounter for this wrapper's settings and release it
 * in a finally block. A symbolic link entry is resolved when the wrapper is built, into a second
 * wrapper for its non-link target; that target is then used for reading contents and for sizes.
 * Modification time comes from the listing timestamp, or is fetched from the server on first
 * request and cached.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.SecurityMeta;
import com.dalvaza.papi.helper.stream.ContentStreamSafe;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.log4j.Logger;

/**
 * Wraps one FTP entry, or the server home directory when no entry is held, and answers
 * FileInterface queries from that entry's listing data.
 */
@CVComponentConfigClass(configClass = FTPFileWrapperConfig.class)
public class FTPFileWrapper implements FileInterface {
	
	static Logger logger = Logger.getLogger("connectors.filesystem");
    
    /**
     * Key for acquiring the shared server connection; it is passed unchanged to every child and
     * link-target wrapper.
     */
    protected final FTPServerSettings serverSettings;
    protected IOException serverClosed;

    protected final URI         uri;
    /**
     * FTP directory containing the entry; for the root wrapper this is the server home directory.
     */
    protected final String      parentDir;

    /**
     * Zero means unknown, which makes lastModified query the server.
     */
    protected long              mtime = 0;
    /**
     * May be null for a root wrapper; a null entry is treated as a directory with no name of its
     * own.
     */
    protected final FTPFile     ftpEntry;
    /**
     * Resolved non-link target when the entry is a symbolic link, otherwise null.
     */
    protected final FTPFileWrapper ftpLinkTarget;

    /**
     * Stays null until addChildren fills it, and getChild checks that state.
     */
    protected Map<String, FTPFile> children = null;
	/**
	 * Negative means no override, so length falls back to listing sizes.
	 */
	protected long realSize = -1;
    
    
    /**
     * Builds root wrappers from filesystem root configuration, using the same URI prefix test as
     * the static canHandle.
     */
    public static class Factory implements FileInterfaceFactory2 {
		
		@Override
		public boolean canHandle(
				FilesystemRootPathConfig rootConf) {
			String rootPath = rootConf.getRootKey();
			
            return FTPFileWrapper.canHandle(rootPath);
		}
        
		@Override
		public FileInterface build(
				FilesystemConnectorConfig config,
				FilesystemRootPathConfig rootConf)
						throws IOException, IllegalArgumentException {
			String rootPath = rootConf.getRootKey();
			
			
			// Without an auth config, both user and password stay null.
			AuthConfig auth = rootConf.getAuthConfig();
            String user = (auth != null) ? auth.getUsername() : null;
            String password;
			// Any failure while the password is decoded is reported as IllegalArgumentException,
			// so callers see one exception type for bad configuration.
			try {
				password = (auth != null) ? auth.getPassword() : null;
			} catch (Exception e) {
				throw new IllegalArgumentException("error decoding password", e);
			}
			try {
				return new FTPFileWrapper(config, rootPath, user, password);
			} catch (URISyntaxException e) {
				throw new IllegalArgumentException("error instantiating", e);
			}
		}
		
		@Override
		public FileInterface build(
				FilesystemRootPathConfig rootConf)
						throws IOException, IllegalArgumentException {
			// Only the variant that also receives the connector config can build a wrapper; this
			// one always throws.
			throw new IllegalArgumentException("not implemented");
		}
    }
    
    public static boolean canHandle(String path) {
    	return path.startsWith("ftp://") || path.startsWith("ftps://");
    }
    
    
    public FTPFileWrapper(FilesystemConnectorConfig config, String uri,
                          String user, String password) throws URISyntaxException, IOException {
        this.uri = new URI(cleanupPath(uri)).normalize();
        this.serverSettings = new FTPServerSettings(config, this.uri, user, password);
        FTPServerRefCounter server = FTPServerRefCounter.acquire(this.serverSettings);
        try {
            this.parentDir = server.getHomedir();
            this.ftpEntry = server.homeFile;
            // The root follows a link whatever the skip-symbolic-links setting is, unlike the
            // child constructor.
            if (this.ftpEntry != null && this.ftpEntry.isSymbolicLink()) {
                this.ftpLinkTarget = followLink(server, this.ftpEntry, this.parentDir);
            } else {
                this.ftpLinkTarget = null;
            }
            // close runs only when the steps above succeed; release in the finally block runs in
            // every case.
            server.close();
        } finally {
        	FTPServerRefCounter.release(server);
        }
    }
    
    /**
     * Builds a wrapper for an entry already listed on an acquired server; the caller keeps
     * ownership of that server.
     */
    protected FTPFileWrapper(FTPServer server, String parentDir,
                             FTPFile ftpFile) throws URISyntaxException, IOException {
        Preconditions.checkArgument(ftpFile != null, "FTP file entry cannot be null");
        Preconditions.checkArgument(server != null, "FTP server settings must be specified FTP file entry cannot be null");
        this.serverSettings = server.settings;
        this.parentDir = parentDir;
        this.ftpEntry = ftpFile;
        // getFTPAbsolutePath reads parentDir and ftpEntry, so both must be assigned before the URI
        // is built.
        this.uri = server.getUri(getFTPAbsolutePath());
        Calendar cal = ftpFile.getTimestamp();
        if (cal != null) {
            this.mtime = cal.getTime().getTime();
        }
        // With the skip setting on, a link entry keeps no target, so length falls back to the
        // listing size and reads use the link entry itself.
        if (this.ftpEntry.isSymbolicLink() & !this.serverSettings.config.getSkipDirectorySymbolicLinks()) {
            this.ftpLinkTarget = followLink(server, this.ftpEntry, this.parentDir);
        } else {
            this.ftpLinkTarget = null;
        }
    }

    /**
     * Follows a chain of links by moving the server's working directory, so the whole walk holds
     * the server lock to stop other threads changing the directory in the middle.
     */
    protected static FTPFileWrapper followLink(
            FTPServer server, FTPFile ftpEntry, String parentDir)
                    throws IOException, URISyntaxException {
        if (!ftpEntry.isSymbolicLink()) return null;
        
        synchronized (server) {
            FTPFile entry = ftpEntry;
            // folder tracks the directory that was last entered, and it becomes the parentDir of
            // the target wrapper.
            String folder = server.changeWorkingDirectory(parentDir);
            while (entry.isSymbolicLink()) {
                String link = entry.getLink();
                
                if (Strings.isNullOrEmpty(link)) {
                    // Some FTP server have (Unix) links which do not point to any target
                    logger.warn(entry.getName()+ " is a link which points nowhere");
                    // Leaving the loop here keeps a link entry, so the state check below rejects
                    // it.
                    break;
                }
                
                String name;
                int lastSlash = link.lastIndexOf('/');
                // For link "../data/report.txt" the directory "../data" is entered and
                // "report.txt" is looked up there; for "report.txt" the lookup stays in the
                // current folder.
                if (lastSlash >= 0) {
                    folder = server.changeWorkingDirectory(link.substring(0, lastSlash));
                    name = link.substring(lastSlash + 1);
                } else {
                    name = link;
                }

                // The current working directory is listed, and null is returned when no entry has
                // the name.
                entry = Iterables.find(
                		Arrays.asList(server.client.listFiles()),
                		findFtpFileByName(name),
                		null);
                if (entry == null) {
                    throw new FileNotFoundException(
                        "Cannot find the target of the link '" + link +
                            "' which should be in the folder '" + folder +
                            "' with the name '" + name + "'.");
                }
            }
            Preconditions.checkState(!entry.isSymbolicLink(), "Link targets must NOT be link");
            return new FTPFileWrapper(server, folder, entry);
        }
    }

    protected static String cleanupPath(String path) {
        // -- Trim any trailing slash
        while (path.length() > 1 && path.charAt(path.length() - 1) == '/') {
        	path = path.substring(0, path.length()-1);
        }

        return path;
    }

    /**
     * The TreeMap keeps children sorted by name, and a repeated name replaces the earlier entry.
     */
    protected synchronized void addChildren(Iterable<FTPFile> kids) {
        children = Maps.newTreeMap();
        for (FTPFile file : kids) {
            if (this.serverSettings.config.getSkipDirectorySymbolicLinks() & file.isSymbolicLink()) {
                continue;
            }
            children.put(file.getName(), file);
        }
    }

    /**
     * Only plain files and directories are accepted; links and other entry types raise
     * IllegalArgumentException.
     */
    protected static boolean isFTPFileDir(FTPFile file) {
		switch (file.getType()) {
            case FTPFile.FILE_TYPE:
                return false;
            case FTPFile.DIRECTORY_TYPE:
                return true;
            default:
            	throw new IllegalArgumentException();
		}
	}

	@Override
    public boolean canRead() {
        // Only plain-file entries are readable; directories, links and an entry-less root report
        // false.
        return isFile();
    }

	@Override
	public long creation() {
		// FTP listings carry no creation time, so 0 is returned.
		return 0;
	}

	/**	Builds a predicate matching an FTP file by its name
	 * @param name The name of the FTP file searched for in the FTP server
	 * @return A predicate accepting the FTP files with this name
	 */
	public static Predicate<FTPFile> findFtpFileByName(final String name) {
		return new Predicate<FTPFile> () {
			@Override
			public boolean apply(FTPFile ftpFile) {
				// Names must match exactly, including case.
				return ftpFile.getName().equals(name);
			}
		};
	}

	@Override
    public Iterator<FileInterface> enumerateFiles(
            FileInterfaceFilter filter) throws IOException {
        FTPServerRefCounter server = FTPServerRefCounter.acquire(this.serverSettings);
        try {
            // The server applies the filter while listing this wrapper's directory.
            Iterable<FTPFile> files = server.listDir(this, filter);
            List<FileInterface> list = new ArrayList<>();
            String currentDir = getFTPAbsolutePath();
            for (FTPFile ftpFile : files) {
                try {
                    logger.trace("[FTP] seen " + (ftpFile.getType() == FTPFile.DIRECTORY_TYPE ? "directory" : "file") +
                    		": " + ftpFile.getName() + ", size=" + ftpFile.getSize());
                	list.add(new FTPFileWrapper(server, currentDir, ftpFile));
                } catch (URISyntaxException e) {
                    throw new IOException(e.getMessage());
                } catch (IllegalArgumentException e) {
                	logger.debug("[FTP] unsupported item: " + ftpFile.getName());
                }
            }
            // The list is fully built before the server is released, so walking the iterator needs
            // no connection.
            return list.iterator();
        } finally {
        	FTPServerRefCounter.release(server);
        }
    }

	@Override
    public Iterator<FileInterface> enumerateFiles() throws IOException {
        return enumerateFiles(null);
    }

	@Override
    public boolean exists() {
        return true;
    }

	@Override
    public String getAbsolutePath() {
        return this.uri.toASCIIString();
    }

	@Override
    public String toString () {
        return getAbsolutePath();
    }

	/**
	 * Joins the parent directory and entry name: "/pub" with "a.txt" gives "/pub/a.txt", and "/"
	 * gives "/a.txt". An empty parentDir falls back to the server home directory, and a wrapper
	 * with no entry returns only that directory.
	 */
	public String getFTPAbsolutePath() throws IOException {
    	String pathStem;
    	if (Strings.isNullOrEmpty(parentDir)) {
    		FTPServerRefCounter server = FTPServerRefCounter.acquire(this.serverSettings);
    		try {
    			pathStem = server.getHomedir();
    		} finally {
    			FTPServerRefCounter.release(server);
    		}
    	} else {
    		pathStem = parentDir;
    	}

    	if (ftpEntry == null) return pathStem;
    	if ("/".equals(pathStem) || pathStem.endsWith("/")) {
    		return pathStem + ftpEntry.getName();
    	}
		return pathStem + '/' + ftpEntry.getName();

    }

	@Override
    public synchronized FileInterface getChild(String name) {
        // With no cached children the directory is listed again; a missing name makes
        // Iterables.find throw, which is wrapped in a RuntimeException like any other failure.
        if (children == null) {
			try {
				FTPServerRefCounter server = FTPServerRefCounter.acquire(this.serverSettings);
				try {
					Iterable<FTPFile> kids;
					kids = server.listDir(this);
					return new FTPFileWrapper(server, getFTPAbsolutePath(), Iterables.find(kids, findFtpFileByName(name)));
				} catch (Exception e) {
					throw new RuntimeException("Failed to initialize list of children", e);
				} finally {
					FTPServerRefCounter.release(server);
				}
			} catch (IOException ioe) {
				throw new RuntimeException("Failed to list children", ioe);
			}
        }
        // With cached children, a missing name raises NoSuchElementException instead.
        FTPFile child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Unknown child '" + name +
                                             "' in path '" + getAbsolutePath() + '\'');
        }
        try {
            FTPServerRefCounter server = FTPServerRefCounter.acquire(this.serverSettings);
            try {
                return new FTPFileWrapper(server, getFTPAbsolutePath(), child);
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
            	FTPServerRefCounter.release(server);
            }
        } catch (IOException ioe) {
            throw new RuntimeException("Failed to list children", ioe);
        }
    }

	@Override
	public ContentStreamSafe getContents() throws Exception {
		ContentStreamSafe stream = new FTPFileContentStreamSafe(this);
		logger.trace("[FTP] got stream for " + getFTPAbsolutePath() + ": " + stream.getStreamLength() + " bytes");
		return stream;
	}

    InputStream getInputStream() throws IOException {
        FTPServerRefCounter server = FTPServerRefCounter.acquire(this.serverSettings);
        try {
            // For a link, the bytes of its resolved target are read instead of the link entry.
            if (this.ftpLinkTarget != null) {
                return server.getInputStream(this.ftpLinkTarget);
            }
            return server.getInputStream(this);
        } finally {
        	FTPServerRefCounter.release(server);
        }
    }

	@Override
    public String getName() {
	   	// A root wrapper with no entry reports the home directory path as its name.
	   	if (ftpEntry != null) {
	   		return ftpEntry.getName();
	   	}
		try {
			FTPServerRefCounter server = FTPServerRefCounter.acquire(this.serverSettings);
			try {
				return server.getHomedir();
			} finally {
				FTPServerRefCounter.release(server);
			}
		} catch (IOException e) {
		    throw new RuntimeException("Failed to get FTP file name", e);
	    }
    }
    
    	/**
    	 * Maps each read bit to a token: owner read gives "ftp:user:" plus the owner, group read
    	 * gives "ftp:group:" plus the group, and world read gives PUBLIC. If no read bit is set
    	 * the entry is still reported as PUBLIC.
    	 */
    	@Override
	public Meta[] getSecurityMetas() throws IOException {
		// Constitute a list
		List<Meta> metas = new ArrayList<>();
		String user  = this.ftpEntry.getUser();
		String group = this.ftpEntry.getGroup();
		if (this.ftpEntry.hasPermission(FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION)) {
			metas.add(new SecurityMeta("ftp:user:"+user));
		}
		if (this.ftpEntry.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.READ_PERMISSION)) {
			metas.add(new SecurityMeta("ftp:group:"+group));
		}
		if (this.ftpEntry.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.READ_PERMISSION)) {
			metas.add(SecurityMeta.PUBLIC);
		}
		if (metas.isEmpty())
			return new Meta[] { SecurityMeta.PUBLIC };
		else
			return metas.toArray(new Meta[0]);
	}

	@Override
    public boolean isDirectory() {
        // Link entries are neither directory nor file here, while an entry-less root counts as a
        // directory.
        return this.ftpEntry == null || this.ftpEntry.isDirectory();
    }

	@Override
    public boolean isFile() {
        return this.ftpEntry != null && this.ftpEntry.isFile();
    }

	@Override
    public boolean isLink() {
        return this.ftpEntry != null && this.ftpEntry.isSymbolicLink();
    }

	@Override
	public long lastAccess() {
		return 0;
	}

	@Override
    public long lastModified() throws IOException {
        // A server answer of 0 is not cached as known, so the next call asks the server again.
        if (this.mtime == 0) {
            FTPServerRefCounter server = FTPServerRefCounter.acquire(this.serverSettings);
            try {
                this.mtime = server.getModificationTime(getFTPAbsolutePath());
            } finally {
            	FTPServerRefCounter.release(server);
            }
        }
        return this.mtime;
    }

	@Override
    public long length() throws IOException {
    	// Checks run in order: directory or root gives 0, then an explicit realSize, then the link
    	// target's listed size (0 unless the target is a file), then the entry's own listed size.
    	if (this.ftpEntry == null || this.ftpEntry.isDirectory()) {
    		return 0;
    	} else if (realSize >= 0) {
    		return realSize;
    	} else if (this.ftpLinkTarget != null) {
    		if (this.ftpLinkTarget.isFile()) {
    			return this.ftpLinkTarget.ftpEntry.getSize();
    		} else {
    			return 0;
    		}
    	} else {
	        return this.ftpEntry.getSize();
    	}
    }

	@Override
	public Meta[] getAdditionalMetas() throws IOException {
		// No additional metadata is provided, and callers receive null rather than an empty array.
		return null;
	}
}
