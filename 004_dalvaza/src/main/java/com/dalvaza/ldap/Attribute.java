package com.dalvaza.ldap;

import java.util.Iterator;

/**
 * Representation of a attribute in LDAP
 */
public interface Attribute {

    /**
     * Get the id of this attribute
     * @return attribute id
     */
    String getID ();

    /**
     * Iterates on values of this attribute.
     * @return list of values
     * @throws LDAPException
     */
    Iterator<Object> listValues() throws LDAPException;

}
