/*
 * Implements Connection on top of the library LDAPConnection. The eight-argument constructor turns
 * an authentication method name into the library's numeric id before connecting. search runs a
 * query and hands back entries wrapped as EntryImpl, and close closes the underlying connection. A
 * library LDAPException raised by search is rethrown as the com.dalvaza.ldap.LDAPException type,
 * with the original passed to its constructor.
 */
package com.dalvaza.ldap.legacy;

import com.dalvaza.commons.iterator.EnumIterator;
import com.dalvaza.commons.iterator.WrapIterator;
import com.dalvaza.commons.iterator.Wrapper;
import com.dalvaza.ldap.Connection;
import com.dalvaza.ldap.Entry;
import com.dalvaza.net.ldap.LDAPConnection;
import com.dalvaza.net.ldap.LDAPEntry;
import com.dalvaza.net.ldap.LDAPException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LegacyLDAPConnection implements Connection {
  public LDAPConnection connection;

  public LegacyLDAPConnection(LDAPConnection c) {
    connection = c;
  }

  public LegacyLDAPConnection(String host,
                              short port,
                              String user,
                              String password,
                              String domain,
                              String authMethod,
                              int authProtocol,
                              int encryption) throws IllegalArgumentException, LDAPException {
      connection = new LDAPConnection(host, port, user, password, domain, getProtocolId(authMethod), authProtocol, encryption);
  }

  /**
   * Matching ignores case, so "NTLM" and "ntlm" both give 4. Any name outside the six listed
   * throws IllegalArgumentException, and a null name throws NullPointerException from the first
   * equalsIgnoreCase call.
   */
  protected static int getProtocolId(String protocol) throws IllegalArgumentException {
    if (protocol.equalsIgnoreCase("digest"))
      return 3;
    if (protocol.equalsIgnoreCase("kerberos41"))
      return 1;
    if (protocol.equalsIgnoreCase("kerberos42"))
      return 2;
    if (protocol.equalsIgnoreCase("negotiate"))
      return 4096;
    if (protocol.equalsIgnoreCase("ntlm"))
      return 4;
    if (protocol.equalsIgnoreCase("simple"))
      return 0;
    throw new IllegalArgumentException("invalid protocol method: " + protocol);
  }

  public Iterator<Entry> search(String base,
                                String filter,
                                List<String> attributes,
                                int scope,
                                int timeout)
    throws com.dalvaza.ldap.LDAPException {
    try {
      // A null list is replaced by an empty one so toArray has a list to run on; the library then
      // receives an empty String array, never null.
      if (attributes == null)
        attributes = new ArrayList<String>();
      // The library method takes scope before filter, the reverse of this method's parameter
      // order.
      return new WrapIterator<LDAPEntry, Entry>(new EnumIterator<LDAPEntry>(connection.search(base,
                                                                                             scope,
                                                                                             filter,
                                                                                             attributes.toArray(new String[0]),
                                                                                             false, timeout)), wrapper);
    } catch (LDAPException e) {
      throw new com.dalvaza.ldap.LDAPException(e);
    }
  }

  public void close() {
    connection.close();
  }

  /**
   * Holds no state and is shared by all searches; it turns each LDAPEntry from the search
   * enumeration into an EntryImpl.
   */
  private static final Wrapper<LDAPEntry, Entry> wrapper
    = new Wrapper<LDAPEntry, Entry>() {
    @Override
    public Entry wrap(LDAPEntry t) {
      return new EntryImpl(t);
    }
  };
};
