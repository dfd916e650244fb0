package com.dalvaza.ldap;

import java.util.Iterator;

/**
 * Representation of an entry in LDAP.
 */
public interface Entry {

    /**
     * Returns all attributes of this entry.
     */
    public Iterator<Attribute> listAttributes();

    /**
     * Returns DN of this entry.
     */
    public String getDN();

}
