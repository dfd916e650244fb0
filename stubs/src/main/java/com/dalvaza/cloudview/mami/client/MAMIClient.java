/* Stand-in for the host platform's management client (configuration read and written through its gateway). */
package com.dalvaza.cloudview.mami.client;

import javax.xml.bind.JAXB;

import com.dalvaza.bee.ConfigurationReader;
import com.dalvaza.cloudview.mami.client.config.CVConfigHelper;
import com.dalvaza.mercury.mami.connect.v10.ConnectorList;

/** Client of the platform's management gateway at one URL. */
public class MAMIClient {
    private final CVConfigHelper configHelper = new CVConfigHelper();

    MAMIClient(String gatewayUrl) {
    }

    /** The configuration served by this gateway. */
    public CVConfigHelper getCVConfigHelper() {
        return configHelper;
    }

    /** Applies the configuration set through the helper: the connector list is written to the master file Connectors.xml. */
    public void applyConfiguration() {
        ConnectorList pending = configHelper.getConnectorList();
        JAXB.marshal(pending, ConfigurationReader.getMasterFile("Connectors.xml"));
    }
}
