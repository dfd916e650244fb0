/* Stand-in for the platform's OS tools library (a directory entry with its access control). */
package com.dalvaza.ostools;

import java.io.File;
import java.io.IOException;

/** A file found by a directory read. */
public class FileExtended extends File {
    public FileExtended(File parent, String name) {
        super(parent, name);
    }

    public ACList getACL() throws IOException {
        return FileACL.getACL(this);
    }
}
