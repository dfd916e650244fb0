/*
 * Maps a type string to a shared ConnectionFactory that builds a Connection from connector
 * settings; "legacy" and "naming" are registered when the class loads, and any other type is
 * loaded by class name on first request and then reused from the same map.
 */
package com.dalvaza.papi.connectors.ldap.connection;

import com.dalvaza.ldap.Connection;
import com.dalvaza.papi.connectors.ldap.LDAPConnectorConfig;

import java.util.HashMap;

public abstract class ConnectionFactory {
    static HashMap<String, ConnectionFactory> factoryMap = new HashMap<String, ConnectionFactory>();
    
    static {
        factoryMap.put("legacy", new LegacyConnectionFactory());
        factoryMap.put("naming", new NamingConnectionFactory());
    }
    
    public abstract Connection buildConnection(LDAPConnectorConfig config) throws Exception;
    
    // Unknown types are treated as factory class names and instantiated once
    public static ConnectionFactory getFactory(String type) throws Exception {
        ConnectionFactory cf = factoryMap.get(type);
        if (null == cf) {
            // Needs an accessible no-argument constructor; a class that is not a ConnectionFactory
            // fails the cast with ClassCastException and is not cached.
            cf = (ConnectionFactory) Class.forName(type).newInstance();
            factoryMap.put(type, cf);
        }
        return cf;
    }
}
