/*
 * Adapts a JNDI directory Attribute to the Attribute interface. listValues enumerates all of the
 * attribute's values and converts a NamingException from JNDI into LDAPException.
 */
package com.dalvaza.ldap.naming;

import com.dalvaza.commons.iterator.EnumIterator;
import com.dalvaza.ldap.Attribute;
import com.dalvaza.ldap.LDAPException;

import java.util.Iterator;

import javax.naming.NamingException;

public class AttributeImpl implements Attribute {
  javax.naming.directory.Attribute attribute;

  public AttributeImpl(javax.naming.directory.Attribute t) {
    attribute = t;
  }

  public String getID() {
    return attribute.getID();
  }

  @Override
  public Iterator<Object> listValues() throws LDAPException {
    try {
      return new EnumIterator<Object>(attribute.getAll());
    } catch (NamingException e) {
      throw new LDAPException(e);
    }
  }
};
