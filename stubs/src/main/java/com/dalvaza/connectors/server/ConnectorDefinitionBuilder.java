/* Stand-in for the platform's connector definition builder (where a declared connector pushes). */
package com.dalvaza.connectors.server;

import com.dalvaza.mercury.mami.connect.v10.Connector;
import com.dalvaza.papi.server.ConnectorDefinition;

/** Builds the definition of a declared connector; the stand-in reads its Push API server as host:port. */
public class ConnectorDefinitionBuilder {
    public static ConnectorDefinition build(Connector connector, ClassLoader classLoader) {
        if (connector == null) {
            throw new IllegalArgumentException("no such connector in Connectors.xml");
        }
        String server = connector.getPushAPIServer();
        int colon = server == null ? -1 : server.lastIndexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("connector " + connector.name + ": Push API server '" + server + "' is not host:port");
        }
        ConnectorDefinition definition = new ConnectorDefinition();
        definition.name = connector.name;
        definition.papiHost = server.substring(0, colon);
        definition.papiPort = server.substring(colon + 1);
        return definition;
    }
}
