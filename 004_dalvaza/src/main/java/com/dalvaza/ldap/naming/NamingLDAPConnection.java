/*
 * Adapts an LDAPConnection to the Connection interface. search passes the base name through
 * escape, forwards the call to the wrapped connection, and turns the returned enumeration of
 * SearchResult into an iterator of Entry through the wrap field. search and close both rethrow any
 * NamingException as LDAPException.
 */
package com.dalvaza.ldap.naming;

import com.dalvaza.commons.iterator.EnumIterator;
import com.dalvaza.commons.iterator.WrapIterator;
import com.dalvaza.commons.iterator.Wrapper;
import com.dalvaza.ldap.Connection;
import com.dalvaza.ldap.Entry;
import com.dalvaza.ldap.LDAPException;

import java.util.Iterator;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

public class NamingLDAPConnection implements Connection {

  public NamingLDAPConnection(LDAPConnection ldap) {
    this.connection = ldap;
  }

  @Override
  public Iterator<Entry> search(String name, String filter, List<String> attrs, final int scope, int timeout) throws LDAPException {
    try {
      return new WrapIterator<SearchResult, Entry>(new EnumIterator<SearchResult>(this.connection.search(escape(name), filter, attrs, scope, timeout)), wrap);
    } catch (NamingException e) {
      throw new LDAPException(e);
    }
  }

  /**
   * A backslash goes in front of each "/", so "ou=a/b" becomes "ou=a\/b"; the replacement string
   * needs four source backslashes to yield one literal one.
   */
  public static String escape(String s) {
    return s.replaceAll("/", "\\\\/");
  }

  @Override
  public void close() throws LDAPException {
    try {
      this.connection.close();
    } catch (NamingException e) {
      throw new LDAPException(e);
    }
  }

  /**
   * Turns each search result into an EntryImpl for the iterator built in search.
   */
  Wrapper<SearchResult, Entry> wrap = new Wrapper<SearchResult, Entry>() {

    @Override
    public Entry wrap(SearchResult result) {
      return new EntryImpl(result);
    }

  };

  LDAPConnection connection;

}
