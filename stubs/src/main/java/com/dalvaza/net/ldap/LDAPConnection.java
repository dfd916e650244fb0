/* Stand-in for the maker's LDAP client library (not available here); it hands on to the UnboundID LDAP SDK. */
package com.dalvaza.net.ldap;

import java.util.Enumeration;
import java.util.Vector;

import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.extensions.StartTLSExtendedRequest;
import com.unboundid.util.ssl.SSLUtil;

/**
 * A bound connection to an LDAP server. Only the simple authentication method (0) is known, with
 * no user meaning an anonymous connection; the protocol version is always LDAPv3. Encryption: 0
 * none, 1 SSL, 2 StartTLS, trusting the JVM's certificates. The port is read as unsigned.
 */
public class LDAPConnection {
    private final com.unboundid.ldap.sdk.LDAPConnection connection;

    public LDAPConnection(String host, short port, String user, String password, String domain,
                          int authMethod, int authProtocol, int encryption) throws LDAPException {
        if (authMethod != 0)
            throw new LDAPException("unsupported authentication method: " + authMethod, null);
        SSLUtil ssl = new SSLUtil();
        try {
            connection = encryption == 1
                ? new com.unboundid.ldap.sdk.LDAPConnection(ssl.createSSLSocketFactory(), host, port & 0xFFFF)
                : new com.unboundid.ldap.sdk.LDAPConnection(host, port & 0xFFFF);
        } catch (Exception e) {
            throw new LDAPException("could not connect to " + host + ":" + port + ": " + e.getMessage(), e);
        }
        try {
            if (encryption == 2) {
                ResultCode rc = connection.processExtendedOperation(new StartTLSExtendedRequest(ssl.createSSLContext())).getResultCode();
                if (rc != ResultCode.SUCCESS)
                    throw new LDAPException("StartTLS failed: " + rc, null);
            }
            if (user != null && user.length() > 0)
                connection.bind(user, password);
        } catch (Exception e) {
            connection.close();
            throw e instanceof LDAPException ? (LDAPException) e : new LDAPException("bind failed: " + e.getMessage(), e);
        }
    }

    /**
     * Searches and returns every entry found. The timeout is in milliseconds; 0 or less means none.
     */
    public Enumeration<LDAPEntry> search(String base, int scope, String filter, String[] attributes,
                                         boolean attributesOnly, int timeout) throws LDAPException {
        try {
            SearchRequest request = new SearchRequest(base, SearchScope.valueOf(scope), filter, attributes);
            request.setTypesOnly(attributesOnly);
            if (timeout > 0) {
                request.setTimeLimitSeconds(Math.max(1, timeout / 1000));
                request.setResponseTimeoutMillis(timeout);
            }
            SearchResult result = connection.search(request);
            Vector<LDAPEntry> entries = new Vector<LDAPEntry>();
            for (SearchResultEntry e : result.getSearchEntries())
                entries.add(new LDAPEntry(e));
            return entries.elements();
        } catch (com.unboundid.ldap.sdk.LDAPException e) {
            throw new LDAPException("search failed: " + e.getMessage(), e);
        }
    }

    public void close() {
        connection.close();
    }
}
