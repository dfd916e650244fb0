/*
 * Checked exception that carries any underlying exception as its cause.
 */
package com.dalvaza.ldap;

public class LDAPException extends Exception {
	public LDAPException(Exception e) {
		super(e);
	}
}
