/* Stand-in for the maker's LDAP client library (not available here); it hands on to the UnboundID LDAP SDK. */
package com.dalvaza.net.ldap;

/** An attribute value that is UTF-8 text. */
public class LDAPTextAttribute extends LDAPAttribute {
    public String value;

    public LDAPTextAttribute(String name, String value) { super(name); this.value = value; }
}
