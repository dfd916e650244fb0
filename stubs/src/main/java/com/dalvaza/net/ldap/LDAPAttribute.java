/* Stand-in for the maker's LDAP client library (not available here); it hands on to the UnboundID LDAP SDK. */
package com.dalvaza.net.ldap;

/** One value of an entry's attribute; a multi-valued attribute gives one object per value. */
public class LDAPAttribute {
    public String name;

    public LDAPAttribute(String name) { this.name = name; }
}
