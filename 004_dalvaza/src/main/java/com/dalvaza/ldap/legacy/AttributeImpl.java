/*
 * Adapts a library LDAPAttribute to the Attribute interface. getID returns the attribute's name
 * field, and listValues yields one element, which it picks by the attribute's runtime subtype.
 */
package com.dalvaza.ldap.legacy;

import com.dalvaza.commons.iterator.SingleElementIterator;
import com.dalvaza.ldap.Attribute;
import com.dalvaza.net.ldap.LDAPAttribute;
import com.dalvaza.net.ldap.LDAPBinaryAttribute;
import com.dalvaza.net.ldap.LDAPTextAttribute;

import java.util.Iterator;

public class AttributeImpl implements Attribute {
  LDAPAttribute attribute;

  public AttributeImpl(LDAPAttribute attribute) {
    this.attribute = attribute;
  }

  public String getID() {
    return attribute.name;
  }

  /**
   * Binary and text attributes yield their value field. Any other subtype yields the LDAPAttribute
   * object itself, so callers must handle either kind of value.
   */
  public Iterator<Object> listValues() {
    if (attribute instanceof LDAPBinaryAttribute)
      return new SingleElementIterator<Object>(((LDAPBinaryAttribute)attribute).value);
    if (attribute instanceof LDAPTextAttribute)
      return new SingleElementIterator<Object>(((LDAPTextAttribute)attribute).value);
    return new SingleElementIterator<Object>(attribute);
  }
};
