/* Stand-in for the platform's OS tools library (account names), looked up here with java.nio. */
package com.dalvaza.ostools;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.util.NoSuchElementException;

/** Resolves an access control token to the account's name. */
public class ACInfo {
    /** The name of the account; NoSuchElementException when the system knows no such account. */
    public static String getName(String token) {
        try {
            return FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName(token).getName();
        } catch (UserPrincipalNotFoundException e) {
            throw new NoSuchElementException(token);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
