/* Stand-in for the host platform's management client (configuration read and written through its gateway). */
package com.dalvaza.cloudview.mami.client.config;

import com.dalvaza.bee.ConfigurationReader;
import com.dalvaza.mercury.mami.connect.v10.ConnectorList;

/**
 * The platform configuration as its management gateway serves it: the applied one is the master
 * files ConfigurationReader reads; a list set here is pending until the client applies it.
 */
public class CVConfigHelper {
    private ConnectorList pending;

    public synchronized ConnectorList getConnectorList() {
        return pending != null ? pending : getAppliedConnectorList();
    }

    public synchronized void setConnectorList(ConnectorList connectorList) {
        this.pending = connectorList;
    }

    public ConnectorList getAppliedConnectorList() {
        return (ConnectorList) ConfigurationReader.getMasterFileContent("Connectors.xml");
    }
}
