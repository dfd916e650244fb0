/* Stand-in for the Ceph filesystem client (not served): the mounted tree is read from the local filesystem with java.nio. */
package com.ceph.fs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.HashMap;
import java.util.Map;

/**
 * A mount of a CephFS tree. Here the tree is the local directory of the mounted root path, so
 * "/data" mounts the local /data; paths are taken relative to it. When the system property
 * ceph.standin.keyring names a keyring ("[client.ID]" lines, each followed by "key = SECRET"),
 * mount lets in only a client whose id (default admin) and configured "key" are in it.
 */
public class CephMount {
    protected final String id;
    protected final Map<String, String> conf = new HashMap<String, String>();
    protected Path root;
    protected final Map<Integer, RandomAccessFile> files = new HashMap<Integer, RandomAccessFile>();
    protected int nextFd = 3;

    public CephMount() {
        this(null);
    }

    public CephMount(String id) {
        this.id = id;
    }

    /** Sets a configuration option (any key is taken). */
    public void conf_set(String key, String value) {
        conf.put(key, value);
    }

    public void mount(String rootPath) {
        String keyring = System.getProperty("ceph.standin.keyring");
        if (keyring != null && !keyringKey(keyring, "client." + (id != null ? id : "admin")).equals(conf.get("key"))) {
            throw new SecurityException("permission denied: wrong key for client." + (id != null ? id : "admin"));
        }
        Path p = Paths.get(rootPath == null || rootPath.isEmpty() ? "/" : rootPath);
        if (!Files.isDirectory(p)) {
            throw new IllegalArgumentException("no such CephFS root: " + rootPath);
        }
        root = p;
    }

    /** The key of a keyring section, "" when it has none. */
    protected static String keyringKey(String keyring, String section) {
        String current = null;
        try {
            for (String line : Files.readAllLines(Paths.get(keyring))) {
                line = line.trim();
                if (line.startsWith("[")) {
                    current = line.substring(1, line.length() - 1);
                } else if (section.equals(current) && line.startsWith("key") && line.contains("=")) {
                    return line.substring(line.indexOf('=') + 1).trim();
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read keyring " + keyring, e);
        }
        return "";
    }

    public void unmount() {
        root = null;
    }

    /**
     * Does nothing in this stub; in the Ceph client it lets reads be served from a nearby replica.
     */
    public void localize_reads(boolean on) {
    }

    protected Path resolve(String path) throws FileNotFoundException {
        if (root == null) {
            throw new IllegalStateException("not mounted");
        }
        String rel = path.startsWith("/") ? path.substring(1) : path;
        Path p = root.resolve(rel).normalize();
        if (!p.startsWith(root)) {
            throw new FileNotFoundException(path);
        }
        return p;
    }

    public void stat(String path, CephStat stat) throws FileNotFoundException, CephNotDirectoryException {
        Path p = resolve(path);
        try {
            PosixFileAttributes a = Files.readAttributes(p, PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            stat.file = a.isRegularFile();
            stat.dir = a.isDirectory();
            stat.symlink = a.isSymbolicLink();
            stat.size = a.size();
            stat.a_time = a.lastAccessTime().toMillis();
            stat.m_time = a.lastModifiedTime().toMillis();
            stat.mode = (Integer) Files.getAttribute(p, "unix:mode", LinkOption.NOFOLLOW_LINKS);
            stat.uid = (Integer) Files.getAttribute(p, "unix:uid", LinkOption.NOFOLLOW_LINKS);
            stat.gid = (Integer) Files.getAttribute(p, "unix:gid", LinkOption.NOFOLLOW_LINKS);
        } catch (IOException e) {
            throw new FileNotFoundException(path);
        }
    }

    public String[] listdir(String path) throws FileNotFoundException {
        File dir = resolve(path).toFile();
        if (!dir.isDirectory()) {
            throw new CephNotDirectoryException(path);
        }
        String[] names = dir.list();
        return names != null ? names : new String[0];
    }

    /** Opens read-only (flags and mode are ignored); -1 when the file cannot be opened. */
    public synchronized int open(String path, int flags, int mode) throws FileNotFoundException {
        try {
            files.put(nextFd, new RandomAccessFile(resolve(path).toFile(), "r"));
        } catch (FileNotFoundException e) {
            return -1;
        }
        return nextFd++;
    }

    /** Reads up to size bytes at offset (-1: the current position); -1 at the end. */
    public synchronized long read(int fd, byte[] buf, long size, long offset) throws IOException {
        RandomAccessFile f = files.get(fd);
        if (f == null) {
            throw new IOException("bad file descriptor " + fd);
        }
        if (offset >= 0) {
            f.seek(offset);
        }
        return f.read(buf, 0, (int) Math.min(size, buf.length));
    }

    public synchronized void close(int fd) {
        RandomAccessFile f = files.remove(fd);
        try {
            if (f != null) {
                f.close();
            }
        } catch (IOException ignored) {
        }
    }
}
