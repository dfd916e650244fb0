/*
 * Holds the bean settings of a remote scan connector: a nested servlet settings object already
 * filled with defaults, and the remote connector's configuration as key-value pairs. Each setter's
 * annotations mark whether its property is mandatory and give its label or description. getMethods
 * names three top-level properties in order.
 */
package com.dalvaza.papi.datainteg.connectors.rscan;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.papi.framework.connectors.ConnectorConfig;

import exa.bee.KeyValue;

/**
 * Settings of a connector driving an unmanaged connector through a remote scan servlet: where the
 * servlet is, and the unmanaged connector's own configuration, sent to it as is.
 */
public class RScanConnectorConfig extends ConnectorConfig {

    /** The protocols the platform can fetch the unmanaged connector's documents with. */
    public enum FetchProtocol { none, v1, v2, rpv3 }

    /** Where the remote scan servlet runs and how this connector uses it. */
    public static class RemoteScanServletConfig {
        /**
         * Default used when the configuration sets no host.
         */
        private String host = "localhost";
        /**
         * Defaults to 0, which RScanConnectorConfigCheck rejects, so a port must always be set.
         */
        private int port;
        /**
         * Default path of the servlet, used unless setURLPrefix changes it.
         */
        private String urlPrefix = "rscan";
        /**
         * On by default: documents go through this connector unless switched off.
         */
        private boolean routeDocumentsToThisConnector = true;
        /**
         * Null until set; it names another connector whose configuration is sent in place of this
         * one's.
         */
        private String useConfigurationOfExistingConnector;
        /**
         * Defaults to none, which the setter's description says means no fetch.
         */
        private FetchProtocol retrieveFetchProtocol = FetchProtocol.none;

        @IsMandatory(true)
        @PropertyDescription("Host of the remote scan servlet.")
        public void setHost(String host) { this.host = host; }
        public String getHost() { return host; }

        /**
         * Mandatory, and the config check accepts only values from 1 to 65535.
         */
        @IsMandatory(true)
        @PropertyDescription("Port of the remote scan servlet.")
        public void setPort(int port) { this.port = port; }
        public int getPort() { return port; }

        @IsMandatory(false)
        @PropertyDescription("Path of the remote scan servlet on its server.")
        public void setURLPrefix(String urlPrefix) { this.urlPrefix = urlPrefix; }
        public String getURLPrefix() { return urlPrefix; }

        @IsMandatory(false)
        @PropertyDescription("If enabled, the documents pushed by the remote connector go through this connector (its Push API filters and counts).")
        public void setRouteDocumentsToThisConnector(boolean route) { this.routeDocumentsToThisConnector = route; }
        /**
         * The getter is named get rather than is, matching the property name used by the setter.
         */
        public boolean getRouteDocumentsToThisConnector() { return routeDocumentsToThisConnector; }

        @IsMandatory(false)
        @PropertyDescription("Sends the whole configuration of this other connector instead of this connector's remote configuration.")
        public void setUseConfigurationOfExistingConnector(String name) { this.useConfigurationOfExistingConnector = name; }
        public String getUseConfigurationOfExistingConnector() { return useConfigurationOfExistingConnector; }

        @IsMandatory(false)
        @PropertyDescription("Protocol used to fetch documents from the remote connector (none: no fetch).")
        public void setRetrieveFetchProtocol(FetchProtocol protocol) { this.retrieveFetchProtocol = protocol; }
        public FetchProtocol getRetrieveFetchProtocol() { return retrieveFetchProtocol; }
    }

    /**
     * Created eagerly, so the getter returns null only after setRemoteScanServlet(null), a case
     * the config check rejects.
     */
    private RemoteScanServletConfig remoteScanServlet = new RemoteScanServletConfig();
    /**
     * Null until set, as it is optional.
     */
    private KeyValue[] remoteConnectorConfiguration;

    /**
     * The order of the names here is the order of the top-level properties.
     */
    public static String[] getMethods() {
        return new String[] {"PushAPIFilters", "RemoteScanServlet", "RemoteConnectorConfiguration"};
    }

    @IsMandatory(true)
    @PropertyLabel("Remote scan servlet")
    public void setRemoteScanServlet(RemoteScanServletConfig remoteScanServlet) { this.remoteScanServlet = remoteScanServlet; }
    public RemoteScanServletConfig getRemoteScanServlet() { return remoteScanServlet; }

    @IsMandatory(false)
    @PropertyLabel("Remote connector configuration")
    @PropertyDescription("The configuration of the remote connector, sent to it before each scan.")
    public void setRemoteConnectorConfiguration(KeyValue[] configuration) { this.remoteConnectorConfiguration = configuration; }
    public KeyValue[] getRemoteConnectorConfiguration() { return remoteConnectorConfiguration; }
}
