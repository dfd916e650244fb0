/*
 * Builds a LegacyLDAPConnection straight from the connector settings, passing host, port,
 * credentials, method, protocol and encryption positionally.
 */
package com.dalvaza.papi.connectors.ldap.connection;

import com.dalvaza.ldap.Connection;
import com.dalvaza.ldap.legacy.LegacyLDAPConnection;
import com.dalvaza.net.ldap.LDAPException;
import com.dalvaza.papi.connectors.ldap.LDAPConnectorConfig;

public class LegacyConnectionFactory extends ConnectionFactory {
    
    @Override
    public Connection buildConnection(LDAPConnectorConfig config) throws LDAPException {
        String password = config.getPassword();
        
        LegacyLDAPConnection ldap;
        // Argument order must match the constructor; the fifth argument is always null, and
        // protocol and encryption are read from the fields of the objects the config returns.
        ldap = new LegacyLDAPConnection(
            config.getHost(),
            config.getPort(),
            config.getUsername(),
            password,
            null,
            config.getMethod(),
            config.getProtocol().protocol,
            config.getEncryption().encryption
        );
        return ldap;
    }
}
