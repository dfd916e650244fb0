/*
 * Directory connection contract: search under a base with a filter for the given attributes, then
 * close.
 */
package com.dalvaza.ldap;

import java.util.Iterator;
import java.util.List;

public interface Connection {

	Iterator<Entry> search(String name, String filter, List<String> attrs,
			int scope, int timeout) throws LDAPException;

	void close() throws LDAPException;

}
