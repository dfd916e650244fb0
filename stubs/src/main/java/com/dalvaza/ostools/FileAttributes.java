/* Stand-in for the platform's OS tools library (file attributes), read here with java.nio. */
package com.dalvaza.ostools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;

/** The attributes of one file. */
public class FileAttributes {
    private final BasicFileAttributes attributes;

    private FileAttributes(BasicFileAttributes attributes) {
        this.attributes = attributes;
    }

    public static FileAttributes getAttributes(File file) throws IOException {
        return new FileAttributes(Files.readAttributes(file.toPath(), BasicFileAttributes.class));
    }

    /** Creation time in milliseconds (the last modification where the filesystem keeps none). */
    public long creation() {
        return attributes.creationTime().toMillis();
    }

    /** Size in bytes. */
    public long length() {
        return attributes.size();
    }
}
