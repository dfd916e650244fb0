package com.dalvaza.papi.datainteg.utils;

import com.dalvaza.cloudview.mami.client.MAMIClient;
import com.dalvaza.cloudview.mami.client.MAMIClientFactory;

/** Access to the platform's services from a connector. */
public class CVHelpers {

    /** The management client of the platform's gateway: NGGATEWAYHOSTPORT, or else NGHOSTAGENTPORT + 2. */
    public static MAMIClient getMamiClient() {
        String gatewayHostPort = System.getenv("NGGATEWAYHOSTPORT");
        if (gatewayHostPort == null) {
            final String hostAgentPort = System.getenv("NGHOSTAGENTPORT");
            if (hostAgentPort != null) {
                gatewayHostPort = "localhost:" + (Integer.parseInt(hostAgentPort) + 2);
            }
        }
        if (gatewayHostPort == null) {
            throw new IllegalStateException("Can not deduce gateway url: environment variable NGGATEWAYHOSTPORT undefined.");
        }
        return MAMIClientFactory.build("http://" + gatewayHostPort + '/');
    }
}
