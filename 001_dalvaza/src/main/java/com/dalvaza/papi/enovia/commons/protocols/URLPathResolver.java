package com.dalvaza.papi.enovia.commons.protocols;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves URL-like file references (<code>protocol://path</code>) or
 * absolute paths into local files, using handlers registered per protocol.
 * <p>
 * Built-in protocols: <code>data</code>, <code>resource</code>,
 * <code>config</code>, <code>kit</code> and <code>run</code> (resolved
 * against folders given by environment variables) and <code>file</code>.
 */
public class URLPathResolver {

  protected static Logger logger = LoggerFactory.getLogger(URLPathResolver.class);


    /**
     * This is the type used to return a file from which we can later release it.
     */
    public static class ReleasablePath {
        public File path;
        /**
         * Package-private protocol key, set only by acquirePathRO after a handler has resolved the
         * path; null marks a direct absolute path, which both release methods skip.
         */
        String handler;
    }

    /**
     * Subclasses must implement only resolvePath; exists and resolveWormFSURL throw
     * NotImplementedException unless overridden, acquirePath just wraps resolvePath, releasePath
     * does nothing, and a handler is read-only unless isWritable is overridden.
     */
    public abstract static class Handler {
        public abstract File resolvePath(String relativePath) throws FileNotFoundException;

        public boolean exists(String urlString, String relativePath) {
            throw new NotImplementedException("not implemented");
        }

        public String resolveWormFSURL(String urlString, String relativePath) throws FileNotFoundException {
            throw new NotImplementedException("not implemented");
        }

        /**
         * The default holds no resource, which matches the empty releasePath below; the handler
         * key is filled in later by acquirePathRO, not here.
         */
        public ReleasablePath acquirePath(String relativePath) throws FileNotFoundException {
            ReleasablePath res = new ReleasablePath();
            res.path = resolvePath(relativePath);
            return res;
        }

        public void releasePath(ReleasablePath p) throws IOException {
        }
        public boolean isWritable() {
            return false;
        }
    }


    /**
     * Resolves a URL into a file for writing.
     * @param url URL or absolute path
     * @return the resolved file
     * @throws FileNotFoundException if the URL cannot be resolved or its protocol is not writable
     */
    public static File resolvePathRW(String url) throws FileNotFoundException {
        // A direct absolute path is returned without any existence check, so a file that does not
        // exist yet can still be targeted for writing.
        ParsedURL u = parseURL(url);
        if (u.directPath != null) {
            return new File(u.directPath);
        }
        Handler handler = handlers.get(u.protocol);
        if (handler == null) {
            throw new FileNotFoundException("Unrecognized protocol: " + u.protocol);
        }
        // Checked before resolving, so a read-only protocol fails even when its target already
        // exists.
        if (!handler.isWritable()) {
            throw new FileNotFoundException("Cannot write on protocol " + u.protocol + " for URL "+url);
        }
        return handler.resolvePath(u.path);
    }

    /**
     * Applies the same gates as resolvePathRW but returns the handler's resolveWormFSURL string; a
     * direct absolute path comes back exactly as given.
     */
    public static String resolveWormFSPathRW(String url) throws FileNotFoundException {
        ParsedURL u = parseURL(url);
        if (u.directPath != null) {
            return u.directPath;
        }
        Handler handler = handlers.get(u.protocol);
        if (handler == null) {
            throw new FileNotFoundException("Unrecognized protocol: " + u.protocol);
        }
        if (!handler.isWritable()) {
            throw new FileNotFoundException("Cannot write on protocol " + u.protocol + " for URL "+url);
        }
        return handler.resolveWormFSURL(url, u.path);
    }


    /**
     * Unlike the RW variant, writability is not checked, but both the direct branch and the
     * handler branch require an existing target.
     */
    public static File resolvePathRO(String url) throws FileNotFoundException {
        ParsedURL u = parseURL(url);
        if (u.directPath != null) {
            File f = new File(u.directPath);
            if (!f.exists()) {
                throw new FileNotFoundException("File target " + u.directPath + " does not exist");
            }
            return f;
        }

        if (!handlers.containsKey(u.protocol)) {
            throw new FileNotFoundException("Unrecognized protocol: " + u.protocol);
        }

        File ret = handlers.get(u.protocol).resolvePath(u.path);
        // A handler may return a File that does not exist (SingleFolderEnvVarHandler only joins
        // root and relative path), so existence is checked here.
        if (!ret.exists()) {
            throw new FileNotFoundException("URL target "+ret+" does not exist");
        }
        return ret;
    }

    /**
     * Existence is asked of the handler through exists rather than on a File, so a handler that
     * does not override exists throws NotImplementedException here.
     */
    public static String resolveWormFSPathRO(String url) throws FileNotFoundException {
        ParsedURL u = parseURL(url);
        if (u.directPath != null) {
            if (! (new File(u.directPath)).exists()) {
                throw new FileNotFoundException("File target " + u.directPath + " does not exist");
            }
            return u.directPath;
        }

        Handler handler = handlers.get(u.protocol);
        if (handler == null) {
            throw new FileNotFoundException("Unrecognized protocol: " + u.protocol);
        }
        if (! handler.exists(url, u.path)) {
            throw new FileNotFoundException("URL target "+url+" does not exist");
        }
        return handler.resolveWormFSURL(url, u.path);
    }

    /**
     * Acquire a path for reading.
     * @param url URL or absolute path
     * @return a path that can be used for reading, until releasePathRO() is invoked on it
     * @throws FileNotFoundException if the URL cannot be resolved or its target does not exist
     */
    public static ReleasablePath acquirePathRO(String url) throws FileNotFoundException {
        ParsedURL u = parseURL(url);
        if (u.directPath != null) {
            ReleasablePath res = new ReleasablePath();
            res.path = new File(u.directPath);
            if (!res.path.exists()) {
                throw new FileNotFoundException("File target " + u.directPath + " does not exist");
            }
            return res;
        }

        if (!handlers.containsKey(u.protocol)) {
            throw new FileNotFoundException("Unrecognized protocol: " + u.protocol);
        }

        // The protocol is stamped only after the acquired path is confirmed to exist, so only a
        // returned path carries a handler key for release.
        ReleasablePath ret = handlers.get(u.protocol).acquirePath(u.path);
        if (!ret.path.exists()) {
            throw new FileNotFoundException("URL target "+ret.path+" does not exist");
        }
        ret.handler = u.protocol;
        return ret;
    }

    /**
     * p must be non-null here, unlike in the quiet variant below.
     */
    public static void releasePathRO(ReleasablePath p) throws java.io.IOException {
        if (p.handler == null) {
            // direct path
            return;
        }
        handlers.get(p.handler).releasePath(p);
    }

    /**
     * Never throws. Null input and direct paths are ignored, and an IOException from the handler
     * is only logged at debug level, with the exception passed as SLF4J's trailing throwable.
     */
    public static void releasePathROQuietly(ReleasablePath p) {
        if (p == null) {
            return;
        }
        if (p.handler == null) {
            // direct path
            return;
        }
        try {
            handlers.get(p.handler).releasePath(p);
        } catch (IOException e) {
            logger.debug("Could not release path {}", p.path!=null?p.path.getAbsoluteFile():"", e);
        }
    }

    // Handlers management
    private static final Map<String, Handler> handlers =  Collections.synchronizedMap(new HashMap<String, Handler>());

    /**
     * Replaces any handler already registered under the same name, built-ins included; the key
     * must match the text before :// exactly, including case.
     */
    public static void registerHandler(String protocol, Handler h) {
        handlers.put(protocol, h);
    }

    static {
        // Each environment variable is read once, when its handler is built during class loading,
        // so later changes to the process environment are not seen.
        registerHandler("data", new SingleFolderEnvVarHandler("NGDATADIR"));
        registerHandler("resource", new MultiFolderEnvVarHandler("NGRESOURCEPATH"));
        registerHandler("config", new SingleFolderEnvVarHandler("NGCONFIGDIR"));
        registerHandler("kit", new SingleFolderEnvVarHandler("NGINSTALLDIR"));
        registerHandler("run", new SingleFolderEnvVarHandler("NGRUNDIR"));
        registerHandler("file", new FileHandler());
    }

    /**
     * Returns the protocols currently handled by the resolver.
     *
     * @return a <code>Set</code> of the currently handled protocols.
     */
    public static Set<String> getHandledProtocols() {
        // Iterating a synchronized map's key set is not covered by the map's own locking, so the
        // copy is made while holding the map's lock; the caller gets a snapshot.
        synchronized (handlers) {
            return new HashSet<String>(handlers.keySet());
        }
    }

    /**
     * After parsing, either directPath is set (absolute path form) or protocol and path are set,
     * never both.
     */
    static class ParsedURL {
        String protocol;
        String path;
        String directPath;
    }

    private static ParsedURL parseURL(String url) throws FileNotFoundException {
        ParsedURL ret = new ParsedURL();
        String[] p = url.trim().split(":\\/\\/");
        if (p.length < 2) {
            // no ://, try with directly relying on filesystem
            File f = new File(url);
            if (!f.isAbsolute()) {
                throw new FileNotFoundException("URL " + url + " does not contain :// and does not look like an absolute path");
            }
            ret.directPath = url;
            return ret;
        }
        ret.protocol = p[0];
        ret.path = p[1];
        return ret;
    }

    // Single folder handler, rooted at the folder named by an environment variable
    public static class SingleFolderEnvVarHandler extends Handler {

        String envVar;
        File root;

        /**
         * An unset variable leaves root null; the failure is deferred to resolvePath rather than
         * raised during construction.
         */
        public SingleFolderEnvVarHandler(String envVar) {
            this.envVar = envVar;
            String s = System.getenv(envVar);
            if (s != null) {
                root = new File(s);
            }
        }

        @Override
        public boolean isWritable() {
            return true;
        }

        @Override
        public File resolvePath(String relativePath) throws FileNotFoundException {
            // Root existence is checked on every call, so a folder created after startup is picked
            // up, although the variable itself is not read again for root.
            if (root == null || !root.exists()) {
                throw new FileNotFoundException("No valid root folder in " + envVar + ": " +System.getenv(envVar));
            }
            // No existence check on the result; callers such as resolvePathRO perform it.
            return new File(root, relativePath);
        }

        @Override
        public String resolveWormFSURL(String urlString, String relativePath) throws FileNotFoundException {
            return resolvePath(relativePath).getAbsolutePath();
        }

        @Override
        public boolean exists(String urlString, String relativePath) {
            // A missing or invalid root is reported as false instead of propagating the exception.
            try {
                return resolvePath(relativePath).exists();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Multiple folders handler, rooted at the folders listed in an environment variable
     */
    public static class MultiFolderEnvVarHandler extends Handler {

        /**
         * isWritable is not overridden, so this handler stays read-only and resolvePathRW rejects
         * its protocol.
         */
        String envVar;
        List<File> roots = new ArrayList<File>();

        public MultiFolderEnvVarHandler(String envVar) {
            this.envVar = envVar;
            String s = System.getenv(envVar);
            if (s != null) {
                // Entries are split on the platform path separator and kept in order; entries that
                // do not exist at construction are dropped for the handler's lifetime.
                String[] v = s.split(File.pathSeparator);
                for (String e : v) {
                    File r = new File(e);
                    if (r.exists()) {
                        roots.add(r);
                    }
                }
            }
        }

        @Override
        public File resolvePath(String relativePath) throws FileNotFoundException {
            if (roots.size() == 0) {
                throw new FileNotFoundException("No valid root folder in " + envVar + ": " +System.getenv(envVar));
            }
            // The first root containing the relative path wins. For example, with roots /a and /b
            // and x.txt only in /b, the result is /b/x.txt. Unlike the single-folder handler, this
            // one throws itself when nothing matches.
            for (File r : roots) {
                File ret = new File(r, relativePath);
                if (ret.exists()) {
                    return ret;
                }
            }
            throw new FileNotFoundException("No path matching " + relativePath + " found in " + envVar + ": " +System.getenv(envVar));
        }

        @Override
        public String resolveWormFSURL(String urlString, String relativePath) throws FileNotFoundException {
            return resolvePath(relativePath).getAbsolutePath();
        }

        @Override
        public boolean exists(String urlString, String relativePath) {
            try {
                // resolvePath only returns existing files, so a missing target surfaces as the
                // caught exception and becomes false.
                return resolvePath(relativePath).exists();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Plain file path handler
     */
    public static class FileHandler extends Handler {
        @Override
        public File resolvePath(String relativePath) {
            return new File(relativePath);
        }

        @Override
        public boolean isWritable() {
            return true;
        }

        @Override
        public String resolveWormFSURL(String urlString, String relativePath) throws FileNotFoundException {
            return resolvePath(relativePath).getAbsolutePath();
        }

        @Override
        public boolean exists(String urlString, String relativePath) {
            return resolvePath(relativePath).exists();
        }
    }
}
