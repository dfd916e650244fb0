/* Stand-in for the Ceph filesystem client (not served): the status of one path. */
package com.ceph.fs;

public class CephStat {
    public int mode;
    public int uid;
    public int gid;
    public long size;
    public long a_time;
    public long m_time;
    boolean file, dir, symlink;

    public boolean isFile() { return file; }
    public boolean isDir() { return dir; }
    public boolean isSymlink() { return symlink; }
}
