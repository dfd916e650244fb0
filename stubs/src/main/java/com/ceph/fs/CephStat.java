/* Stand-in for the Ceph file system client library (a Ceph cluster can't be had here). */
package com.ceph.fs;

/** File status as filled in by CephMount.stat; times in milliseconds. */
public class CephStat {
    public int mode;
    public int uid;
    public int gid;
    public long size;
    public long a_time;
    public long m_time;

    private static final int S_IFMT = 0170000;

    public boolean isFile() {
        return (mode & S_IFMT) == 0100000;
    }

    public boolean isDir() {
        return (mode & S_IFMT) == 0040000;
    }

    public boolean isSymlink() {
        return (mode & S_IFMT) == 0120000;
    }
}
