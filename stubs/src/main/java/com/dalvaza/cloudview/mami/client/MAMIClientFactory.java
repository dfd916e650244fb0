/* Stand-in for the host platform's management client (configuration read and written through its gateway). */
package com.dalvaza.cloudview.mami.client;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** Builds the client of a gateway; every build for the same URL sees the same configuration. */
public final class MAMIClientFactory {
    private static final ConcurrentMap<String, MAMIClient> CLIENTS = new ConcurrentHashMap<String, MAMIClient>();

    private MAMIClientFactory() {
    }

    public static MAMIClient build(String gatewayUrl) {
        return CLIENTS.computeIfAbsent(gatewayUrl, MAMIClient::new);
    }
}
