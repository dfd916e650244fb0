package com.dalvaza.papi.datainteg.connectors;

import com.dalvaza.cloudview.indexing.papi.PAPIServlet;
import com.dalvaza.cloudview.utils.ConfigElementsUtils;
import com.dalvaza.papi.framework.connectors.Connector;
import com.dalvaza.papi.framework.connectors.ConnectorConfig;
import com.dalvaza.papi.helper.PushAPI;

import java.net.InetAddress;

/**
 * A managed connector standing for an unmanaged one that runs elsewhere: for each scan or scratch
 * it runs a Push API proxy that hands what the unmanaged connector pushes to this connector's
 * Push API, and tells the subclass where that proxy is.
 */
public abstract class ProxyForUnmanagedConnector extends Connector {

    /** Where the unmanaged connector pushes: its connector name and the proxy (no host: no proxy runs). */
    public static class PAPIProxyConfig {
        public String connectorName;
        public String host;
        public int port;

        public PAPIProxyConfig(String connectorName) {
            this.connectorName = connectorName;
        }
    }

    private final boolean routeDocumentsToThisConnector;

    /**
     * routeDocumentsToThisConnector: when false no proxy runs and the unmanaged connector pushes
     * where its own settings say.
     */
    public ProxyForUnmanagedConnector(ConnectorConfig config, boolean routeDocumentsToThisConnector) throws Exception {
        super(config);
        this.routeDocumentsToThisConnector = routeDocumentsToThisConnector;
    }

    public abstract void scan(PAPIProxyConfig targetPAPI, String scanMode, Object scanModeConfig) throws Exception;

    public abstract void scratch(PAPIProxyConfig targetPAPI) throws Exception;

    @Override
    public void scan(PushAPI papi, String scanMode, Object scanModeConfig) throws Exception {
        // No builder, so everything the proxy receives goes to the papi of this call.
        PAPIProxy proxy = new PAPIProxy(null);
        // Started before the subclass runs, so its address can be handed on. The finally block
        // stops it even when the scan fails.
        PAPIServlet servlet = startProxy(proxy, papi);
        try {
            scan(proxyConfig(servlet), scanMode, scanModeConfig);
        } finally {
            stopProxy(servlet, proxy);
        }
    }

    @Override
    public void scratch(PushAPI papi) throws Exception {
        PAPIProxy proxy = new PAPIProxy(null);
        PAPIServlet servlet = startProxy(proxy, papi);
        try {
            scratch(proxyConfig(servlet));
        } finally {
            stopProxy(servlet, proxy);
        }
    }

    private PAPIServlet startProxy(PAPIProxy proxy, PushAPI papi) throws Exception {
        if (!routeDocumentsToThisConnector) {
            // A null servlet means no proxy runs: proxyConfig then leaves host null and port 0,
            // and stopProxy skips the servlet.
            return null;
        }
        proxy.setTargetPAPI(papi);
        // Created with port 0; the port actually used is read back from the servlet after start,
        // then logged and handed on.
        PAPIServlet servlet = new PAPIServlet(0, proxy, -1);
        servlet.start(ConfigElementsUtils.getProductSecurityConfig().getPushAPISecurity());
        getLogger().info("Push API proxy for the unmanaged connector on port " + servlet.getPort());
        return servlet;
    }

    private PAPIProxyConfig proxyConfig(PAPIServlet servlet) {
        PAPIProxyConfig config = new PAPIProxyConfig(getConnectorName());
        if (servlet != null) {
            // Host and port are set only when a proxy runs.
            config.host = InetAddress.getLoopbackAddress().getHostAddress();
            config.port = servlet.getPort();
        }
        return config;
    }

    private void stopProxy(PAPIServlet servlet, PAPIProxy proxy) throws Exception {
        if (servlet != null) {
            servlet.stop();
        }
        // The proxy is stopped even when no servlet ran; with no builder it holds no source Push
        // APIs.
        proxy.stop();
    }
}
