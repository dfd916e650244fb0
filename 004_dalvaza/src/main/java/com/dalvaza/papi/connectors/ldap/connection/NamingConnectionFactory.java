/*
 * Copies connector settings into an LDAPConnectionConfig, opens an LDAPConnection with it, and
 * wraps that in a NamingLDAPConnection so callers get the common Connection type.
 */
package com.dalvaza.papi.connectors.ldap.connection;

import com.dalvaza.ldap.Connection;
import com.dalvaza.ldap.naming.LDAPConnection;
import com.dalvaza.ldap.naming.LDAPConnectionConfig;
import com.dalvaza.ldap.naming.NamingLDAPConnection;
import com.dalvaza.papi.connectors.ldap.LDAPConnectorConfig;

import javax.naming.NamingException;

public class NamingConnectionFactory extends ConnectionFactory {
    
    @Override
    public Connection buildConnection(LDAPConnectorConfig config) throws NamingException {
        String password = config.getPassword();
        LDAPConnectionConfig cconfig = new LDAPConnectionConfig();
        // Host and port are joined with a colon, so host h and port 389 give "h:389".
        cconfig.setaddress(config.getHost() + ":" + config.getPort());
        cconfig.encryption = config.getEncryption().encryption;
        cconfig.method = config.getMethod().toString();           
        cconfig.password = password;
        cconfig.protocol = config.getProtocol().protocol;
        // Fixed to "ignore" whatever the connector settings hold; the method above, unlike in the
        // legacy factory, is passed in its string form.
        cconfig.referral = "ignore";
        cconfig.setuser(config.getUsername());
        cconfig.setignoreSSLCert(config.ignoreSSLCert);
        
        LDAPConnection ldap;
        ldap = new LDAPConnection(cconfig, config.getUsername(), config.getPassword());
        return new NamingLDAPConnection(ldap);
    }
}
