/* Stand-in for the platform's OS tools library (account names), looked up here with java.nio. */
package com.dalvaza.ostools;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.util.NoSuchElementException;

/** Resolves an access control token to the account's name. */
public class ACInfo {
    /** The name of the account, a user or else a group; NoSuchElementException when the system knows no such account. */
    public static String getName(String token) {
        UserPrincipalLookupService lookup = FileSystems.getDefault().getUserPrincipalLookupService();
        try {
            try {
                return lookup.lookupPrincipalByName(token).getName();
            } catch (UserPrincipalNotFoundException e) {
                return lookup.lookupPrincipalByGroupName(token).getName();
            }
        } catch (UserPrincipalNotFoundException e) {
            throw new NoSuchElementException(token);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The account's full name (the comment field of the system's user list), or null. */
    public static String getDescription(String token) throws IOException {
        for (String line : Files.readAllLines(Paths.get("/etc/passwd"))) {
            String[] f = line.split(":", -1);
            if (f.length > 4 && f[0].equals(token)) {
                String full = f[4].split(",", -1)[0];
                return full.isEmpty() ? null : full;
            }
        }
        return null;
    }
}
