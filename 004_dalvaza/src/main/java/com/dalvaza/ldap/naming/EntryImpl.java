/*
 * Adapts a JNDI SearchResult to the Entry interface. getDN returns the entry's full name in the
 * namespace, and listAttributes enumerates the result's attributes, wrapping each in an
 * AttributeImpl through the shared static wrap.
 */
package com.dalvaza.ldap.naming;

import com.dalvaza.commons.iterator.EnumIterator;
import com.dalvaza.commons.iterator.WrapIterator;
import com.dalvaza.commons.iterator.Wrapper;
import com.dalvaza.ldap.Entry;

import java.util.Iterator;

import javax.naming.directory.SearchResult;

public class EntryImpl implements Entry {
  public static Wrapper<javax.naming.directory.Attribute, AttributeImpl> wrap =
    new Wrapper<javax.naming.directory.Attribute, AttributeImpl>() {
    @Override
    public AttributeImpl wrap(javax.naming.directory.Attribute t) {
      return new AttributeImpl(t);
    }
  };

  SearchResult sr;
  public EntryImpl(SearchResult sr) {
    this.sr = sr;
  }

  @Override
  public String getDN() {
    return sr.getNameInNamespace();
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  @Override
  public Iterator<com.dalvaza.ldap.Attribute> listAttributes() {
    // Only the attributes carried in the SearchResult are listed, so the set depends on which
    // returning attributes the search asked for.
    return new WrapIterator<javax.naming.directory.Attribute, com.dalvaza.ldap.Attribute>(new EnumIterator<javax.naming.directory.Attribute>(sr.getAttributes().getAll()), wrap);
  }
};
