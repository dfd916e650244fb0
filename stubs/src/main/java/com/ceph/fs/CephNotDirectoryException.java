/* Stand-in for the Ceph file system client library (a Ceph cluster can't be had here). */
package com.ceph.fs;

import java.io.FileNotFoundException;

/** A component of a path is not a directory. */
public class CephNotDirectoryException extends FileNotFoundException {
    private static final long serialVersionUID = 1L;

    public CephNotDirectoryException(String message) {
        super(message);
    }
}
