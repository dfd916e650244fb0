/* Stand-in for the platform's OS tools library (access control), read here with java.nio. */
package com.dalvaza.ostools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Reads the access control of a file: POSIX owner, group and other bits, or the ACL where the filesystem has one. */
public class FileACL {
    public static ACList getACL(File file) throws IOException {
        Path path = file.toPath();
        if (!Files.exists(path)) {
            throw new java.io.FileNotFoundException(file.getPath());
        }
        ACList acl = new ACList();
        acl.owner = Files.getOwner(path).getName();
        List<ACEntry> entries = new ArrayList<ACEntry>();
        AclFileAttributeView view = Files.getFileAttributeView(path, AclFileAttributeView.class);
        if (view != null) {
            for (AclEntry e : view.getAcl()) {
                Set<AclEntryPermission> p = e.permissions();
                int flags = (p.contains(AclEntryPermission.READ_DATA) ? 4 : 0) | (p.contains(AclEntryPermission.WRITE_DATA) ? 2 : 0)
                        | (p.contains(AclEntryPermission.EXECUTE) ? 1 : 0);
                String who = e.principal().getName();
                entries.add(new ACEntry("Everyone".equals(who) ? "*" : who, flags, e.type() == AclEntryType.DENY));
            }
        } else {
            PosixFileAttributes posix = Files.readAttributes(path, PosixFileAttributes.class);
            Set<PosixFilePermission> p = posix.permissions();
            acl.group = posix.group().getName();
            entries.add(new ACEntry(acl.owner, bits(p, PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE), false));
            entries.add(new ACEntry(acl.group, bits(p, PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_EXECUTE), false));
            entries.add(new ACEntry("*", bits(p, PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_EXECUTE), false));
        }
        acl.entries = entries.toArray(new ACEntry[0]);
        return acl;
    }

    private static int bits(Set<PosixFilePermission> p, PosixFilePermission r, PosixFilePermission w, PosixFilePermission x) {
        return (p.contains(r) ? 4 : 0) | (p.contains(w) ? 2 : 0) | (p.contains(x) ? 1 : 0);
    }
}
