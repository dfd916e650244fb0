/* Stand-in for the host platform's connector list (the connectors it declares). */
package com.dalvaza.mercury.mami.connect.v10;

import java.util.ArrayList;
import java.util.List;

/** The connectors declared to the platform. */
public class ConnectorList {
    public List<Connector> connector = new ArrayList<Connector>();

    public List<Connector> getConnector() {
        return connector;
    }

    /** The connector of that name, or null. */
    public Connector getConnectorByName(String name) {
        for (Connector c : connector) {
            if (name != null && name.equals(c.name)) {
                return c;
            }
        }
        return null;
    }
}
