/* Stand-in for the host platform's management client (configuration read and written through its gateway). */
package com.dalvaza.cloudview.mami.client;

import com.dalvaza.cloudview.mami.client.config.CVConfigHelper;

/** Client of the platform's management gateway at one URL. */
public class MAMIClient {
    private final CVConfigHelper configHelper = new CVConfigHelper();

    MAMIClient(String gatewayUrl) {
    }

    /** The configuration served by this gateway. */
    public CVConfigHelper getCVConfigHelper() {
        return configHelper;
    }
}
