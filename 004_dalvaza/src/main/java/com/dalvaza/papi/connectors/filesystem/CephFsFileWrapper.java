/*
 * Maps a 'cephfs' URI onto a CephFS mount and presents the paths under it as FileInterface objects
 * for crawling. The Factory builds or reuses one mount per root key, wrapped in CephMountRefCount.
 * Every wrapper, child and open stream takes its own reference, and the mount is unmounted when
 * the last reference is released. Each wrapper holds a normalized absolute path within the mount,
 * fetches its stat lazily and keeps it, and derives type, times, size and Unix-style security
 * metas from that stat. Contents are read through CephStream, which opens a read-only descriptor
 * and reads from the current position.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.ceph.fs.CephMount;
import com.ceph.fs.CephNotDirectoryException;
import com.ceph.fs.CephStat;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.SecurityMeta;
import com.dalvaza.papi.helper.stream.ContentInputStream;
import com.dalvaza.papi.helper.stream.ContentInputStreamContainer;
import com.dalvaza.papi.helper.stream.ContentStreamSafe;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Support for filesystems which can be supported by the Ceph project.
 */
@CVComponentConfigClass(configClass=CephFsFileWrapperConfig.class)
public class CephFsFileWrapper implements FileInterface, Closeable {
    private static Logger logger = Logger.getLogger("connectors.filesystem");

    /**
     * Reference counting for mounted cephfs mount.
     *
     * Mounts are cached and reused. The implementation is based on a simple
     * reference counting scheme, so that they get unmounted whenever the last
     * open reference is released.
     */
    protected static class CephMountRefCount {
        /**
         * Set to null once the count reaches zero; after that, getFs throws IllegalStateException.
         */
        private CephMount fs;
        /**
         * Starts at 1 for the creator's reference. Zero means the mount has been unmounted and
         * this object cannot be reused.
         */
        private int refCount;

        /**
         * Wrapper for stream to automate resource handling
         */
        protected static class CephStream extends InputStream implements Closeable {
            /**
             * The stream holds its own mount reference from addRef, so the mount stays mounted
             * while the stream is open even if the wrapper that opened it is released.
             */
            protected CephMountRefCount fs;
            /**
             * -1 means no descriptor is open; close checks it so a descriptor is never closed
             * twice.
             */
            protected int fd;

            public CephStream(CephMountRefCount fs, String path) throws IOException {
                // The reference is taken before opening, so the finally block can give it back
                // through close when open does not yield a descriptor.
                this.fs = fs.addRef();
                this.fd = -1;
                try {
                    // open read-only
                    this.fd = fs.getFs().open(path, 1, 0);
                } finally {
                    // If open threw, fd is still -1, and close drops the mount reference before
                    // the exception propagates.
                    if(this.fd == -1) {
                        this.close();
                    }
                }
                // Reached only when open returned without throwing but fd is still -1; close has
                // already run by then.
                if(this.fd == -1) {
                    throw new IOException("could not open '" + path + "'");
                }
            }

            /**
             * Each step runs at most once, because the descriptor and the reference are both
             * cleared after use, so repeated calls are harmless.
             */
            @Override
            public synchronized void close() {
                if(this.fd != -1) {
                    this.fs.getFs().close(fd);
                    this.fd = -1;
                }
                if(this.fs != null) {
                    this.fs.release();
                    this.fs = null;
                }
            }

            /**
             * Releases the descriptor and mount reference of a stream the caller never closed.
             */
            @Override
            public void finalize() {
                this.close();
            }

            /**
             * Goes through the array version and returns the byte as 0 to 255, or the -1 end
             * marker passed back from read(byte[]). For example, byte 0xF0 yields 240 rather than
             * -16.
             */
            public int read() throws IOException {
                byte[] buffer = new byte[1];
                int nb;
                if((nb = read(buffer)) == 1) {
                    return buffer[0] & 0xff;
                } else {
                    return nb;
                }
            }

            @Override
            public synchronized int read(final byte[] b, final int off, final int len) throws IOException {
                if(len == 0) {
                    // short-circuit empty reads
                    return 0;
                }
                // Reads into a temporary array and copies it out, because CephMount.read takes no
                // offset into the destination. CURRENT_OFFSET makes the read continue from the
                // descriptor's position.
                byte[] buffer = new byte[len];
                int nb = (int)this.fs.getFs().read(this.fd, buffer, len, CephMountRefCount.CURRENT_OFFSET);
                if(nb >= 0) {
                    for(int i=0; i<nb; i++) {
                        b[off + i] = buffer[i];
                    }
                }
                logger.trace("[fd=" + fd + "] read: " + nb);
                // A zero-byte read is treated as end of stream and reported as -1; negative
                // results pass through unchanged.
                return nb != 0 ? nb : -1;
            }

            public int read(final byte[] b) throws IOException {
                return this.read(b, 0, b.length);
            }
        }

        /**
         * Special start offset for current file position
         */
        private final static int CURRENT_OFFSET = -1;

        /**
         * The new object owns one reference, which belongs to whoever receives it from getCached.
         */
        public CephMountRefCount(final CephMount fs) {
            this.fs = fs;
            this.refCount = 1;
        }

        public synchronized CephMountRefCount addRef() {
            // Once the count has dropped to zero the mount is gone, so reuse is refused. getCached
            // relies on this exception to detect a stale cache entry.
            if(this.refCount++ == 0) {
                // already released
                throw new IllegalStateException();
            }
            return this;
        }

        /**
         * Each stream opened here takes an extra reference of its own.
         */
        public synchronized InputStream open(String path) throws IOException {
            return new CephStream(this, path);
        }

        public synchronized void release() {
            if(this.refCount == 0) {
                throw new IllegalStateException();
            }
            // The last release unmounts and clears fs, so any later getFs fails.
            if(--this.refCount == 0) {
                this.fs.unmount();
                this.fs = null;
            }
            logger.trace("released: refCount="+refCount);
        }

        public synchronized CephMount getFs() {
            if(this.fs == null) {
                throw new IllegalStateException();
            }
            return this.fs;
        }
    }

    /**
     * Factory for Ceph mapped volumes
     */
    public static class Factory implements FileInterfaceFactory2 {

        /**
         * Keyed by the raw root key string. Entries hold no reference of their own, so an entry
         * whose mount was fully released stays until a later lookup finds it dead and removes it.
         */
        protected final static HashMap<String, CephMountRefCount> cache = new HashMap<String, CephMountRefCount>();

        @Override
        public boolean canHandle(FilesystemRootPathConfig rootConf) {
            String rootPath = rootConf.getRootKey();
            return CephFsFileWrapper.canHandle(rootPath);
        }

        private static final URI uri(String uri) {
            try {
                return new URI(uri).normalize();
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException("invalid URI", e);
            }
        }

        /**
         * Static and synchronized, so concurrent builds for the same root share one mount. A live
         * cached mount gets another reference. Otherwise a new mount is configured in this order:
         * client user, monitor host, secret key, then each extra key/value. It is then mounted at
         * the URI path and localized reads are enabled.
         */
        protected static synchronized CephMountRefCount getCached(FilesystemRootPathConfig rootConf) {
            String rootURIString = rootConf.getRootKey();
            CephMountRefCount cached = cache.get(rootURIString);
            if(cached != null) {
                try {
                    CephMountRefCount mount = cached.addRef();
                    logger.trace("recycled cephfs on monitor ");
                    return mount;
                } catch(IllegalStateException is) {
                    logger.trace("object has been removed", is);
                    cache.remove(rootURIString);
                }
            }
            AuthConfig auth = rootConf.getAuthConfig();
            // A null or empty username falls back to the CephMount constructor without a user.
            String user = auth != null ? auth.getUsername() : null;
            CephMount mount = 
                (user != null && user.length() != 0)
                    ? new CephMount(user) 
                    : new CephMount();

            // cast passes null through and throws ClassCastException if the connectivity config is
            // of another type.
            CephFsFileWrapperConfig cconf = CephFsFileWrapperConfig.class.cast(rootConf.getConnectivityConfig0());
            String monitor = cconf != null ? cconf.getMonitor() : null;
            if(monitor != null && monitor.length() != 0) {
                mount.conf_set("mon_host", monitor);
            }
            try {
                // Any exception, whether from decrypting the password or from setting the key, is
                // reported as a malformed password.
                String password = auth != null ? auth.getPassword() : null;
                if(password != null && password.length() != 0) {
                    mount.conf_set("key", password);
                }
            } catch(Exception e) {
                throw new IllegalArgumentException("malformed password", e);
            }
            CephFsFileWrapperConfig.KeyValue[] keys = cconf != null ? cconf.getCephConfig() : null;
            if(keys != null) {
                // Entries are set in array order after the monitor and key, so an entry naming the
                // same option is applied last. The first entry that is rejected aborts setup with
                // IllegalArgumentException.
                for(CephFsFileWrapperConfig.KeyValue key : keys) {
                    try {
                        mount.conf_set(key.getKey(), key.getValue());
                        logger.debug("set configuration key: '" + key.getKey() + "'='" + key.getValue() + "'");
                    } catch (RuntimeException e) {
                        logger.warn("can not set configuration key: '" + key.getKey() + "'='" + key.getValue() + "'");
                        throw new IllegalArgumentException("can not set configuration key: '" + key.getKey() + "'='" + key.getValue() + "'", e);
                    }
                }
            }

            URI rootURI = uri(rootURIString);
            String rootPath = pathNormalize(rootURI.getPath());

            mount.mount(rootPath);

            logger.debug("mounted cephfs on monitor " + monitor);

            mount.localize_reads(true);

            logger.debug("created cephfs on monitor " + monitor);
            // The cache keeps this object, but its single reference belongs to the wrapper built
            // from it.
            CephMountRefCount rmount = new CephMountRefCount(mount);
            cache.put(rootURIString, rmount);
            return rmount;
        }

        public FileInterface build(FilesystemConnectorConfig fconfig, FilesystemRootPathConfig config)
                throws IOException, IllegalArgumentException {
            String rootURIString = config.getRootKey();
            // The root key is passed through unchanged as rootUri.
            String normalizedURI = rootURIString;
            return new CephFsFileWrapper(getCached(config), normalizedURI);
        }

        public FileInterface build(FilesystemRootPathConfig config)
                throws IOException, IllegalArgumentException {
            throw new IllegalArgumentException("not implemented");
        }
    }

    /**
     * This wrapper's own mount reference. release sets it to null, after which operations that
     * touch the mount fail.
     */
    protected CephMountRefCount fs;

    /**
     * Content handle for this wrapper's path. Each call that opens a stream gets a new CephStream
     * with its own descriptor and mount reference.
     */
    protected class Stream implements ContentStreamSafe {

        public Stream() throws IOException {
        }

        protected InputStream getStreamUnsafe() throws IOException {
            return CephFsFileWrapper.this.fs.open(CephFsFileWrapper.this.path);
        }

        protected long getStreamLengthUnsafe() throws FileNotFoundException, CephNotDirectoryException {
            return CephFsFileWrapper.this.length();
        }

        public InputStream getStream() {
            try {
                return this.getStreamUnsafe();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * A stat failure is reported as length 0 instead of an exception.
         */
        public long getStreamLength() {
            try {
                return this.getStreamLengthUnsafe();
            } catch (IOException e) {
                return 0;
            }
        }

        public ContentInputStream getContentInputStream() throws IOException {
            // Only -1 is rejected here; errors from getStreamLength arrive as 0 and so pass this
            // check.
            if(this.getStreamLength() != -1) {
        return new ContentInputStreamContainer(CephFsFileWrapper.this.fs.open(CephFsFileWrapper.this.path), this.getStreamLengthUnsafe());
            } else {
                throw new IOException("Invalid stream");
            }
        }

        public boolean canRead() {
            try {
                return CephFsFileWrapper.this.canRead();
            } catch (IOException e) {
                return false;
            }
        }
    }

    protected final String rootUri;
    /**
     * Absolute path inside the mount: '/' for the root, and normalized for children, e.g. '/a/b'.
     */
    protected final String path;
    /**
     * Filled on the first stat() and reused afterwards, so a wrapper keeps reporting the
     * attributes from its first lookup.
     */
    protected CephStat statCached;

    public static boolean canHandle(String path) {
        try {
            URI uri = new URI(path);
            String scheme = uri.getScheme();
            return scheme != null && scheme.equals("cephfs");
        } catch(URISyntaxException e) {
            logger.trace("not a CEPHS URI: " + path);
            return false;
        }
    }

    /**
     * Root wrapper. It takes over the reference passed in rather than adding one, and starts at
     * path '/'.
     */
    public CephFsFileWrapper(final CephMountRefCount mount, final String rootUri)
    throws IOException {
        this.fs = mount;
        this.rootUri = rootUri;
        this.path = "/";
        logger.trace("created CephFsFileWrapper(" + rootUri + ")");
    }

    /**
     * Splits on '/', drops empty segments and rejoins them, each with a leading slash. For
     * example, '//a///b/' becomes '/a/b', while '/' or '' becomes the empty string.
     */
    protected static String pathNormalize(final String origPath) {
        String[] segs = origPath.split(Pattern.quote("/"));
        String path = "";
        for(String seg : segs) {
            if(seg.length() == 0) {
                continue;
            }
            path += '/';
            path += seg;
        }
        return path;
    }

    /**
     * Child wrapper. It takes its own mount reference, so parent and child are released
     * independently. With parent path '/' and child 'x', the joined '//x' normalizes to '/x'.
     */
    protected CephFsFileWrapper(final CephFsFileWrapper parent, final String child) {
        this.fs = parent.fs.addRef();
        this.rootUri = parent.rootUri;
        this.path = pathNormalize(parent.path + "/" + child);
        logger.trace("created cephfs child " + this.path);
    }

    /**
     * Drops this wrapper's mount reference when it is collected without an explicit release.
     */
    public void finalize() {
        this.close();
        this.release();
    }

    /**
     * Does nothing; the mount reference is given up only through release or finalize.
     */
    public void close() {
    }

    /**
     * Gives the caller its own reference to the mount, which the caller must release. Returns null
     * once this wrapper has been released.
     */
    public synchronized CephMountRefCount getMountAddRef() {
        if(this.fs != null) {
            return this.fs.addRef();
        } else {
            return null;
        }
    }

    public synchronized void release() {
        if(this.fs != null) {
            this.fs.release();
            this.fs = null;
        }
    }

    public String getAbsolutePath() {
        return this.path;
    }

    /**
     * Fills a CephStat for the path. If the lookup throws, nothing is cached and the next call
     * tries again.
     */
    protected CephStat stat() throws FileNotFoundException, CephNotDirectoryException {
        if(this.statCached == null) {
            CephStat stat = new CephStat();
            this.fs.getFs().stat(this.path, stat);
            this.statCached = stat;
            logger.trace("cepĥfs stat " + this.path + ": success");
        }
        return this.statCached;
    }

    public boolean isFile() throws FileNotFoundException, CephNotDirectoryException{
        CephStat stat = stat();
        return stat.isFile();
    }

    public boolean isDirectory() throws FileNotFoundException, CephNotDirectoryException{
        CephStat stat = stat();
        return stat.isDir();
    }

    public boolean isLink() throws FileNotFoundException, CephNotDirectoryException {
        CephStat stat = stat();
        return stat.isSymlink();
    }

    public String getName() {
        // Returns the text after the last '/', so '/a/b' gives 'b' and the root '/' gives an empty
        // name. A path with no slash is treated as an illegal state.
        int pos = path.lastIndexOf('/');
        if(pos == -1) {
            throw new IllegalStateException();
        }
        return path.substring(pos + 1);
    }

    public long lastModified() throws FileNotFoundException, CephNotDirectoryException {
        CephStat stat = stat();
        return stat.m_time;
    }

    public long lastAccess() throws FileNotFoundException, CephNotDirectoryException {
        CephStat stat = stat();
        return stat.a_time;
    }

    /**
     * Creation time is not taken from the stat and is always reported as 0.
     */
    public long creation() {
        return 0;
    }

    public long length() throws FileNotFoundException, CephNotDirectoryException {
        CephStat stat = stat();
        return stat.size;
    }

    public boolean exists() {
        // Existence is judged by whether stat succeeds; an IOException counts as absence.
        try {
            stat(); return true;
        } catch(IOException e) {
            logger.trace("file does not exist: " + this.path, e);
            return false;
        }
    }

    public boolean canRead() throws FileNotFoundException, CephNotDirectoryException {
        // only regular files are considered readable
        return isFile();
    }

    /**
     * Prefix that turns a numeric uid or gid into a security token, e.g. uid 1000 becomes
     * 'unix:1000'.
     */
    protected final static String aclPrefix = "unix:";

    /**
     * POSIX permission bits in octal; only the three read bits are used below.
     */
    protected final static int S_IRUSR = 0400;
    protected final static int S_IWUSR = 0200;
    protected final static int S_IXUSR = 0100;
    protected final static int S_IRGRP = 0040;
    protected final static int S_IWGRP = 0020;
    protected final static int S_IXGRP = 0010;
    protected final static int S_IROTH = 0004;
    protected final static int S_IWOTH = 0002;
    protected final static int S_IXOTH = 0001;

    /**
     * Always emits owner and group tokens, then one read-access meta for each read bit that is
     * set. For mode 0640 with uid 1000 and gid 100, the result is owner_token and
     * owner_group_token, plus SecurityMeta 'unix:1000' and 'unix:100', and no PUBLIC entry.
     */
    public Meta[] getSecurityMetas() throws IOException {
        CephStat stat = stat();
        List<Meta> metas = new ArrayList<Meta>();
        metas.add(new Meta("owner_token", aclPrefix + stat.uid));
        metas.add(new Meta("owner_group_token", aclPrefix + stat.gid));

        int mode = stat.mode;
        if((mode & S_IRUSR) != 0) {
            // add owner
            metas.add(new SecurityMeta(aclPrefix + stat.uid));
        }
        if((mode & S_IRGRP) != 0) {
            // add group
            metas.add(new SecurityMeta(aclPrefix + stat.gid));
        }
        if((mode & S_IROTH) != 0) {
            // world-readable
            metas.add(SecurityMeta.PUBLIC);
        }
        return metas.toArray(new Meta[0]);
    }

    /**
     * No extra metadata is provided; the array is always empty.
     */
    public Meta[] getAdditionalMetas() throws IOException {
        List<Meta> metas = new ArrayList<Meta>();
        return metas.toArray(new Meta[0]);
    }

    public ContentStreamSafe getContents() throws Exception {
        return new Stream();
    }

    /**
     * Lists the directory through the mount and wraps each name as a child, each holding a mount
     * reference. Rejected children are passed to close, which does nothing in this class, so their
     * references are dropped only by release or finalize.
     */
    public Iterator<FileInterface> enumerateFiles(FileInterfaceFilter filter) throws IOException {
        List<FileInterface> list = new ArrayList<FileInterface>();
        for(String file : this.fs.getFs().listdir(this.path)) {
            FileInterface fi = getChild(file);

            if(filter == null || filter.accept(fi)) {
                logger.trace("cephfs list " + this.path + ": " + file);
                list.add(fi);
            } else {
                if(fi instanceof Closeable) {
                    Closeable.class.cast(fi).close();
                }
            }
        }
        return list.iterator();
    }

    public Iterator<FileInterface> enumerateFiles() throws IOException {
        return enumerateFiles(null);
    }

    /**
     * Builds the child on every call without checking that it exists; the child's stat runs only
     * when first needed.
     */
    public FileInterface getChild(String name) {
        return new CephFsFileWrapper(this, name);
    }
}
