/*
 * Adapts a library LDAPEntry to the Entry interface. The DN comes from its dn field, and
 * attributes are read from its contents array, with each element handed out as an AttributeImpl.
 */
package com.dalvaza.ldap.legacy;

import com.dalvaza.commons.iterator.ArrayIterator;
import com.dalvaza.commons.iterator.WrapIterator;
import com.dalvaza.commons.iterator.Wrapper;
import com.dalvaza.ldap.Attribute;
import com.dalvaza.ldap.Entry;
import com.dalvaza.net.ldap.LDAPAttribute;
import com.dalvaza.net.ldap.LDAPEntry;

import java.util.Iterator;

public class EntryImpl implements Entry {
  /**
   * Holds no state, so one instance is shared by every EntryImpl to turn each LDAPAttribute into
   * an AttributeImpl.
   */
  private static final Wrapper<LDAPAttribute, Attribute> wrapper
  = new Wrapper<LDAPAttribute, Attribute>() {
    @Override
    public Attribute wrap(LDAPAttribute t) {
      return new AttributeImpl(t);
    }
  };
  LDAPEntry entry;

  public EntryImpl(LDAPEntry e) {
    entry = e;
  }

  @Override
  public String getDN() {
    return entry.dn;
  }

  @Override
  public Iterator<Attribute> listAttributes() {
    return new WrapIterator<LDAPAttribute, Attribute>(new ArrayIterator<LDAPAttribute>(entry.contents), wrapper);
  }
};
