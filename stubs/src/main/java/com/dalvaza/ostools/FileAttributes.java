/* Stand-in for the platform's OS tools library (file attributes), read here with java.nio. */
package com.dalvaza.ostools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;

/** The attributes of one file (links followed; a missing file gives attributes where exists() is false). */
public class FileAttributes {
    private static final int S_IFMT = 0170000, S_IFSOCK = 0140000, S_IFBLK = 0060000, S_IFCHR = 0020000, S_IFIFO = 0010000;
    private final BasicFileAttributes attributes;
    private final Path path;
    private final boolean link;
    private final int type;

    private FileAttributes(Path path, BasicFileAttributes attributes, boolean link, int type) {
        this.path = path;
        this.attributes = attributes;
        this.link = link;
        this.type = type;
    }

    public static FileAttributes getAttributes(File file) {
        Path path = file.toPath();
        boolean link = Files.isSymbolicLink(path);
        BasicFileAttributes attributes = null;
        int type = 0;
        try {
            attributes = Files.readAttributes(path, BasicFileAttributes.class);
            if (attributes.isOther()) {
                type = ((Integer) Files.getAttribute(path, "unix:mode")) & S_IFMT;
            }
        } catch (IOException | UnsupportedOperationException | IllegalArgumentException e) {
            if (attributes == null && link) {
                try {
                    attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                } catch (IOException ignored) {
                }
            }
        }
        return new FileAttributes(path, attributes, link, type);
    }

    private boolean dos(String name) {
        try {
            DosFileAttributes dos = Files.readAttributes(path, DosFileAttributes.class);
            return (Boolean) DosFileAttributes.class.getMethod(name).invoke(dos);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean exists() { return attributes != null && !(link && attributes.isSymbolicLink()); }
    public boolean isFile() { return attributes != null && attributes.isRegularFile(); }
    public boolean isDirectory() { return attributes != null && attributes.isDirectory(); }
    public boolean isLink() { return link; }
    public boolean canRead() { return exists() && Files.isReadable(path); }
    public boolean isReadOnly() { return exists() && !Files.isWritable(path); }
    public boolean isHidden() {
        try {
            return exists() && Files.isHidden(path);
        } catch (IOException e) {
            return false;
        }
    }
    public boolean isArchive() { return dos("isArchive"); }
    public boolean isSystem() { return dos("isSystem"); }
    public boolean isOffline() { return false; }
    public boolean isTemporary() { return false; }
    public boolean isCompressed() { return false; }
    public boolean isEncrypted() { return false; }
    public boolean isDevice() { return type == S_IFBLK; }
    public boolean isCharacter() { return type == S_IFCHR; }
    public boolean isFifo() { return type == S_IFIFO; }
    public boolean isSocket() { return type == S_IFSOCK; }

    /** Last modification, last access and creation times in milliseconds (0 for a missing file). */
    public long lastModified() { return attributes != null ? attributes.lastModifiedTime().toMillis() : 0; }
    public long lastAccess() { return attributes != null ? attributes.lastAccessTime().toMillis() : 0; }

    /** Creation time in milliseconds (the last modification where the filesystem keeps none). */
    public long creation() {
        return attributes != null ? attributes.creationTime().toMillis() : 0;
    }

    /** Size in bytes. */
    public long length() {
        return attributes != null ? attributes.size() : 0;
    }
}
