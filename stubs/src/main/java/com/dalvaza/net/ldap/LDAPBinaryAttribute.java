/* Stand-in for the maker's LDAP client library (not available here); it hands on to the UnboundID LDAP SDK. */
package com.dalvaza.net.ldap;

/** An attribute value that is not UTF-8 text, kept as raw bytes. */
public class LDAPBinaryAttribute extends LDAPAttribute {
    public byte[] value;

    public LDAPBinaryAttribute(String name, byte[] value) { super(name); this.value = value; }
}
