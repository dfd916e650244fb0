/* Stand-in for the maker's LDAP client library (not available here); it hands on to the UnboundID LDAP SDK. */
package com.dalvaza.net.ldap;

/** Any failure of the LDAP client: connect, bind or search. */
public class LDAPException extends Exception {
    public LDAPException(String message, Throwable cause) { super(message, cause); }
}
