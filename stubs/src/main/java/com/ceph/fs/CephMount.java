/* Stand-in for the Ceph file system client library (a Ceph cluster can't be had here). */
package com.ceph.fs;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * A mount of the cluster's file system. The cluster stands as a local folder named by the system
 * property ceph.standin.root; when the property ceph.standin.keyring names a keyring (lines
 * "[client.ID]" then "key = SECRET"), mount checks the client's id and key against it.
 */
public class CephMount {
    private final String id;
    private final Map<String, String> conf = new HashMap<String, String>();
    private final Map<Integer, RandomAccessFile> files = new HashMap<Integer, RandomAccessFile>();
    private int nextFd = 3;
    private Path root;

    public CephMount() {
        this("admin");
    }

    public CephMount(String id) {
        this.id = id;
    }

    public void conf_set(String option, String value) {
        conf.put(option, value);
    }

    public void localize_reads(boolean on) {
        conf.put("localize_reads", Boolean.toString(on));
    }

    public void mount(String path) {
        String cluster = System.getProperty("ceph.standin.root");
        if (cluster == null) {
            throw new IllegalStateException("no cluster reachable (mon_host=" + conf.get("mon_host") + ")");
        }
        String keyring = System.getProperty("ceph.standin.keyring");
        if (keyring != null && !readKeyring(keyring).getProperty("client." + id, "").equals(conf.get("key"))) {
            throw new SecurityException("permission denied: client." + id + " has no such key");
        }
        Path base = Paths.get(cluster).toAbsolutePath().normalize();
        Path dir = resolve(base, path == null ? "" : path);
        if (!Files.isDirectory(dir)) {
            throw new IllegalArgumentException("no such directory: " + path);
        }
        root = dir;
    }

    /** The keys by section ("client.ID"). */
    private Properties readKeyring(String file) {
        Properties keys = new Properties();
        String section = null;
        try {
            for (String line : Files.readAllLines(Paths.get(file))) {
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1);
                } else if (section != null && line.startsWith("key")) {
                    keys.setProperty(section, line.substring(line.indexOf('=') + 1).trim());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read keyring " + file, e);
        }
        return keys;
    }

    public synchronized void unmount() {
        for (RandomAccessFile f : files.values()) {
            try {
                f.close();
            } catch (IOException e) {
                // closed anyway
            }
        }
        files.clear();
        root = null;
    }

    private Path resolve(Path base, String path) {
        Path p = base;
        for (String seg : path.split("/")) {
            if (seg.isEmpty() || seg.equals(".")) {
                continue;
            }
            p = seg.equals("..") ? (p.equals(base) ? p : p.getParent()) : p.resolve(seg);
        }
        return p;
    }

    private Path local(String path) {
        if (root == null) {
            throw new IllegalStateException("not mounted");
        }
        return resolve(root, path);
    }

    public void stat(String path, CephStat stat) throws FileNotFoundException, CephNotDirectoryException {
        Path p = local(path);
        try {
            PosixFileAttributes a = Files.readAttributes(p, PosixFileAttributes.class);
            stat.mode = (Integer) Files.getAttribute(p, "unix:mode");
            stat.uid = (Integer) Files.getAttribute(p, "unix:uid");
            stat.gid = (Integer) Files.getAttribute(p, "unix:gid");
            stat.size = a.size();
            stat.a_time = a.lastAccessTime().toMillis();
            stat.m_time = a.lastModifiedTime().toMillis();
        } catch (NoSuchFileException e) {
            for (Path q = p.getParent(); q != null && !q.equals(root); q = q.getParent()) {
                if (Files.exists(q) && !Files.isDirectory(q)) {
                    throw new CephNotDirectoryException(path);
                }
            }
            throw new FileNotFoundException(path);
        } catch (IOException e) {
            throw new FileNotFoundException(path + ": " + e.getMessage());
        }
    }

    public String[] listdir(String path) throws FileNotFoundException {
        Path p = local(path);
        List<String> names = new ArrayList<String>();
        try (Stream<Path> s = Files.list(p)) {
            s.forEach(c -> names.add(c.getFileName().toString()));
        } catch (NotDirectoryException e) {
            throw new CephNotDirectoryException(path);
        } catch (IOException e) {
            throw new FileNotFoundException(path);
        }
        return names.toArray(new String[0]);
    }

    /** Opens for reading (the only mode here); returns the file descriptor. */
    public synchronized int open(String path, int flags, int mode) throws FileNotFoundException {
        Path p = local(path);
        if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
            throw new FileNotFoundException(path + " is a directory");
        }
        int fd = nextFd++;
        files.put(fd, new RandomAccessFile(p.toFile(), "r"));
        return fd;
    }

    public synchronized void close(int fd) {
        RandomAccessFile f = files.remove(fd);
        if (f != null) {
            try {
                f.close();
            } catch (IOException e) {
                // closed anyway
            }
        }
    }

    /** Reads up to size bytes at offset, or at the current position when offset is negative; 0 at end of file. */
    public synchronized long read(int fd, byte[] buf, long size, long offset) {
        RandomAccessFile f = files.get(fd);
        if (f == null) {
            return -9; // EBADF
        }
        try {
            if (offset >= 0) {
                f.seek(offset);
            }
            int n = f.read(buf, 0, (int) Math.min(size, buf.length));
            return n < 0 ? 0 : n;
        } catch (IOException e) {
            return -5; // EIO
        }
    }
}
