/* Stand-in for the platform's OS tools library (access control), read here with java.nio. */
package com.dalvaza.ostools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Reads the access control of a file. */
public class FileACL {
    public static ACList getACL(File file) throws IOException {
        ACList acl = new ACList();
        acl.owner = Files.getOwner(file.toPath()).getName();
        return acl;
    }
}
