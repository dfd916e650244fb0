/* Stand-in for the Ceph filesystem client (not served): a path component is not a directory. */
package com.ceph.fs;

import java.io.FileNotFoundException;

public class CephNotDirectoryException extends FileNotFoundException {
    private static final long serialVersionUID = 1L;

    public CephNotDirectoryException(String message) {
        super(message);
    }
}
