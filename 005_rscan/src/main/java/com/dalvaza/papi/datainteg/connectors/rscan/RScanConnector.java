/*
 * Drives an unmanaged connector through a remote scan servlet over HTTP, acting as its managed
 * proxy. Before each scan or scratch, it sends the connector's configuration to the servlet if
 * none has been sent yet or if the configuration has changed, then starts the remote scan or
 * clear. One special scan mode instead reads the remote connector's default configuration, writes
 * it into this connector's entry through MAMIClient, and applies the configuration. Introspection
 * answers connectivity checks and default-configuration requests through a temporary connector
 * instance. fetch uses a document source client, picked by the configured fetch protocol and built
 * on first use.
 */
package com.dalvaza.papi.datainteg.connectors.rscan;

import com.dalvaza.bee.ConfigurationReader;
import com.dalvaza.cloudview.mami.client.MAMIClient;
import com.dalvaza.cloudview.mami.client.config.CVConfigHelper;
import com.dalvaza.fetch.DocumentSourceClient;
import com.dalvaza.fetch.FetchContext;
import com.dalvaza.fetch.source.RPV1DocumentSourceClient;
import com.dalvaza.fetch.source.RPV2DocumentSourceClient;
import com.dalvaza.fetch.source.RPV3DocumentSourceClient;
import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.mercury.component.CVComponentIntrospector;
import com.dalvaza.mercury.component.IntrospectableComponent;
import com.dalvaza.mercury.component.IntrospectionQuery;
import com.dalvaza.mercury.component.SupportedQuery;
import com.dalvaza.mercury.component.config.CVComponentConfig;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.mercury.mami.connect.v10.Connector;
import com.dalvaza.mercury.mami.connect.v10.ConnectorList;
import com.dalvaza.papi.datainteg.connectors.ProxyForUnmanagedConnector;
import com.dalvaza.papi.datainteg.connectors.rscan.client.http.HTTPRScanAPI;
import com.dalvaza.papi.datainteg.connectors.rscan.exceptions.RemoteScanException;
import com.dalvaza.papi.datainteg.utils.CVConfig;
import com.dalvaza.papi.datainteg.utils.CVHelpers;
import com.dalvaza.papi.datainteg.utils.DocumentUtils;
import com.dalvaza.papi.datainteg.utils.FetchUtils;
import com.dalvaza.papi.datainteg.utils.PAPIUtils;
import com.dalvaza.papi.framework.connectors.ConnectorCapabilities;
import com.dalvaza.papi.framework.connectors.ScanModeDefinition;
import com.dalvaza.papi.framework.connectors.introspection.CheckConnectivity;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.Protocol;

import exa.bee.KeyValue;

import java.util.Iterator;
import java.util.List;

/**
 * Declares the configuration-retrieval scan mode and two introspection queries; QueryIntrospector
 * answers both queries.
 */
@CVComponentConfigClass(configClass = RScanConnectorConfig.class,
                        configCheckClass = RScanConnectorConfigCheck.class)
@ConnectorCapabilities(
        scanModes = { @ScanModeDefinition(
                        name = RScanConnector.SCAN_MODE_RETRIEVE_CONFIGURATION,
                        description = "Retrieves the remote unmanaged connector default configuration and updates the managed connector configuration accordingly.") }
)
@IntrospectableComponent(introspectorClass = RScanConnector.QueryIntrospector.class,
                         supportedQueries = {
                            @SupportedQuery(queryClass = CheckConnectivity.class),
                            @SupportedQuery(queryClass = RetrieveRemoteConnectorDefaultConfiguration.class)
                         })
@CVComponentDescription("RScan client")
public class RScanConnector extends ProxyForUnmanagedConnector {

    // scan compares against this value with equals; any other mode, including null, starts a
    // remote scan.
    public static final String SCAN_MODE_RETRIEVE_CONFIGURATION = "Retrieve connector configuration";

    private final RScanConnectorConfig config;
    private final HTTPRScanAPI rscanAPI;

    public RScanConnector(RScanConnectorConfig config) throws Exception {
        // The second argument, read from the servlet settings, controls routing of documents to
        // this connector; QueryIntrospector sets it to false before it builds an instance.
        super(config, config.getRemoteScanServlet().getRouteDocumentsToThisConnector());

        this.config = config;
        // Must come after config is assigned, because getRemoteScanHandler reads this.config;
        // called earlier it would find null.
        this.rscanAPI = getRemoteScanHandler();
    }

    @Override
    public void scan(ProxyForUnmanagedConnector.PAPIProxyConfig targetPAPI, String scanMode, Object scanModeConfig) throws Exception {
        if (scanMode != null && scanMode.equals(SCAN_MODE_RETRIEVE_CONFIGURATION)) {
            // In this mode only the default configuration is read and stored; no remote scan
            // starts and no configuration is sent.
            setDefaultConfig(targetPAPI.connectorName);
        }
        else {
            // Check if we need to set the config (if not already set, or if it
            // is out of date because the configuration has changed).
            applyConfigIfChanged(targetPAPI.connectorName);

            // Convert the task-specific config values to a KeyValue and send
            // it to the rscan servlet.
            rscanAPI.scan(targetPAPI, scanMode,
                          PAPIUtils.cvComponent2KV((CVComponentConfig) scanModeConfig));
        }
    }

    @Override
    public void scratch(ProxyForUnmanagedConnector.PAPIProxyConfig targetPAPI) throws Exception {
        // Check if we need to set the config (if not already set, or if it
        // is out of date because the configuration has changed).
        applyConfigIfChanged(targetPAPI.connectorName);

        // Runs after the configuration check, so the remote connector is cleared with current
        // settings.
        rscanAPI.clear(targetPAPI);
    }

    @Override
    public void onScanAborted() throws Exception {
        // connectorName is set only by applyConfigIfChanged, so an abort that comes before any
        // scan or scratch has sent configuration does nothing.
        if (connectorName != null) {
            rscanAPI.abortScan(connectorName);
        }
    }

    // Handles three cases. A connectivity answer is logged with its errors and warnings and
    // returned unchanged. The default configuration is wrapped under the key
    // RemoteConnectorConfiguration, and a remote failure becomes an error answer. Any other query
    // gets a failed connectivity answer naming its class, not an exception. Failures of the
    // connectivity call itself propagate as RemoteScanException.
    public Object introspectQuery(IntrospectionQuery query) throws RemoteScanException {
        if (query instanceof CheckConnectivity) {
            CheckConnectivity.Answer answer;
            answer = rscanAPI.checkConnectivity(((CheckConnectivity) query).getConnectorName());
            // For example, a failed check with one error logs "check connectivity: KO" followed by
            // a line starting with "Error: ".
            String message = "check connectivity: " + (answer.ok ? "OK" : "KO") ;
            if (answer.getErrors() != null) {
                for (String error : answer.getErrors()) {
                    message += "\nError: "+error;
                }
            }
            if (answer.getWarnings() != null) {
            	for (String error : answer.getWarnings()) {
            		message += "\nWarning: "+error;
            	}
            }
            getLogger().info(message);
            return answer;
        } else if (query instanceof RetrieveRemoteConnectorDefaultConfiguration) {
            try {
                return RetrieveRemoteConnectorDefaultConfiguration
                        .createAnswer("RemoteConnectorConfiguration",
                                rscanAPI.getDefaultConnectorConfiguration(((RetrieveRemoteConnectorDefaultConfiguration) query).getConnectorName()).getKeyValue());

            } catch(RemoteScanException t) {
                getLogger().error("exception caught while retrieving remote connector's configuration", t);
                return RetrieveRemoteConnectorDefaultConfiguration.createErrorAnswer(
                                "RemoteConnectorConfiguration", t.getMessage()
                );
            }
        } else {
            CheckConnectivity.Answer answer = new CheckConnectivity.Answer();
            answer.setOk(false);
            answer.addError("Trying to introspect the connector wirh an unhandled introspectionQuery of type: "
                                + query.getClass().getName());
            return answer;
        }
    }

    // Answers a query without a running connector by building a temporary instance from the given
    // configuration.
    public static class QueryIntrospector implements CVComponentIntrospector {
        @Override
        public Object execute(CVComponentConfig componentConfig,
                              IntrospectionQuery introspectionQuery) throws Exception {

            // Creates a new connector instance to answer the query.
            if (componentConfig != null
                && (componentConfig instanceof RScanConnectorConfig
                    || componentConfig instanceof RetrieveRemoteConnectorDefaultConfiguration)) {
                // do not auto add documents to RScanConnectors, otherwise it will be routed to the
                // downstream content connector (it may have unwanted behaviors)
                final RScanConnectorConfig config = (RScanConnectorConfig) componentConfig;
                // This changes the caller's configuration object itself, so routing stays off on
                // it after the query.
                config.getRemoteScanServlet().setRouteDocumentsToThisConnector(false);
                RScanConnector con = new RScanConnector(config);
                return con.introspectQuery(introspectionQuery);
            } else if (componentConfig == null) {
                throw new Exception("Connector configuration is null.");
            } else {
                throw new Exception("Invalid configuration class: expecting "
                                    + RScanConnectorConfig.class.getName()
                                    + " but has "
                                    + componentConfig.getClass().getName());
            }
        }
    }

    // Protected and called from the constructor, so an override runs before any subclass fields
    // are set. The port goes in as a string, so 8080 becomes "8080", and the last two arguments
    // are null.
    protected HTTPRScanAPI getRemoteScanHandler() {
        return new HTTPRScanAPI(Protocol.HTTP, config.getRemoteScanServlet().getHost(),
                        "" + config.getRemoteScanServlet().getPort(),
                        config.getRemoteScanServlet().getURLPrefix(),
                        null, null
        );
    }

    // Sends configuration on first use and again whenever CVConfig reports a change. configSet
    // becomes true only after setConfig returns, so a failed send is retried next time.
    // connectorName is recorded before the send.
    private void applyConfigIfChanged(String connectorName) throws RemoteScanException {
        if (configSet == false || cloudviewConfig.hasChanged()) {
            this.connectorName = connectorName;
            setConfig(connectorName);
            configSet = true;
        }
    }

    private void setConfig(String connectorName) throws RemoteScanException {
        // The process configuration is sent before the connector configuration. A failure while
        // building the KeyValue is wrapped, so callers see only RemoteScanException.
        rscanAPI.setProcessConfiguration(connectorName);

        KeyValue conConfig = null;
        try {
            conConfig = getConfigurationToSend(connectorName);
        } catch(Exception e) {
            throw new RemoteScanException(e);
        }
        rscanAPI.setConnectorConfiguration(connectorName, conConfig);
    }

    // Reads Connectors.xml. By default it takes this connector's entry and replaces its list with
    // the children of its RemoteConnectorConfiguration key. If useConfigurationOfExistingConnector
    // names another connector, that connector's full list is sent instead, minus PushAPIFilters.
    @SuppressWarnings("unchecked")
    private KeyValue getConfigurationToSend(String connectorName) {
        ConnectorList connectors = (ConnectorList) ConfigurationReader.getMasterFileContent("Connectors.xml");
        boolean truncate = true;

        if (config.getRemoteScanServlet().getUseConfigurationOfExistingConnector() != null) {
            connectorName = config.getRemoteScanServlet().getUseConfigurationOfExistingConnector();
            truncate = false;
        }

        for (Connector con : connectors.connector) {
            if (con.name != null && con.name.equals(connectorName)) {
                List<KeyValue> llc = con.getConfig().getKeyValue();

                // If there is no RemoteConnectorConfiguration key, the list is sent as it stands.
                if (truncate) {
                    for (KeyValue kv : llc) {
                        if (kv.getKey().equals("RemoteConnectorConfiguration")) {
                            // After clear and addAll, the break is required: continuing a for-each
                            // over a list changed this way would throw
                            // ConcurrentModificationException.
                            llc.clear();
                            llc.addAll(kv.getKeyValue());
                            break;
                        }
                    }
                } else {
                    // Uses Iterator.remove, so that entries can be dropped while the list is being
                    // walked.
                    Iterator<KeyValue> it = llc.iterator();
                    while (it.hasNext()) {
                        KeyValue kv = it.next();
                        if (kv.getKey().equals("PushAPIFilters"))
                            it.remove();
                    }
                }
                
                pprint(llc);
                return new KeyValue().withKeyValue(llc);
            }
        }

        // Reached when no entry matches the name, including an overriding name that does not
        // exist.
        throw new IllegalArgumentException("Unknown connector " + connectorName);
    }

    private static void pprint(List<KeyValue> llc) {
        pprint(llc, "");
    }

    // Prints each key and value to standard output and recurses into child lists; a null list
    // prints nothing.
    private static void pprint(List<KeyValue> llc, String prefix) {
        if (llc == null) {
            return;
        }

        for (KeyValue kv : llc) {
            System.out.println("CONFIGURATION SENT TO RSCAN SERVLET");
            System.out.println(prefix+kv.getKey() + " = " + kv.getValue());
            pprint(kv.getKeyValue());
        }
    }

    // Reads the default configuration from the servlet, then stores it and applies it through
    // applyConnectorConfig.
    private void setDefaultConfig(String connectorName) throws Exception {
        KeyValue defaultConfig = rscanAPI.getDefaultConnectorConfiguration(connectorName);
        applyConnectorConfig(connectorName, defaultConfig);
    }

    // Searches the applied connector list for a managed connector with this name and returns the
    // children of the first matching ConnectorConfig key. Returns null when no such connector or
    // key exists.
    @SuppressWarnings("unchecked")
    static List<KeyValue> getConnectorConfig(String connectorName) throws Exception {
        MAMIClient mami = CVHelpers.getMamiClient();
        CVConfigHelper helper = mami.getCVConfigHelper();
        ConnectorList connectorList = helper.getAppliedConnectorList();

        for (Connector con : connectorList.connector) {
            if (con.managed && con.name != null && con.name.equals(connectorName)) {
                List<KeyValue> conf = con.getConfig().getKeyValue();

                for (KeyValue kv : conf) {
                    if (kv.getKey().equals("ConnectorConfig")) {
                        return kv.getKeyValue();
                    }
                }
            }
        }

        return null;
    }

    // Works on the editable connector list from getConnectorList, not on the applied list used
    // above. For each managed connector with this name, it keeps only the PushAPIFilters and
    // RemoteScanServlet entries and appends a RemoteConnectorConfiguration key holding the
    // default's children. The list is saved and applied even if no connector matched.
    @SuppressWarnings("unchecked")
    private void applyConnectorConfig(String connectorName, KeyValue defaultConfig) throws Exception {
        MAMIClient mami = CVHelpers.getMamiClient();
        CVConfigHelper helper = mami.getCVConfigHelper();
        ConnectorList connectorList = helper.getConnectorList();

        for (Connector con : connectorList.connector) {
            if (con.managed && con.name != null && con.name.equals(connectorName)) {
                Iterator<KeyValue> it = con.getConfig().getKeyValue().iterator();
                while (it.hasNext()) {
                    KeyValue kv = it.next();
                    if (!kv.getKey().equals("PushAPIFilters") && !kv.getKey().equals("RemoteScanServlet"))
                        it.remove();
                }

                con.getConfig().getKeyValue().add(
                        new KeyValue().withKey("RemoteConnectorConfiguration")
                                      .withKeyValue(defaultConfig.getKeyValue())
                );
            }
        }

        helper.setConnectorList(connectorList);

        mami.applyConfiguration();
    }

    // Built lazily: all three protocol clients are created and registered under this connector's
    // name with the servlet URL prefix, and one is kept. With none or an unsupported protocol,
    // httpFetch stays null, so every later call builds the clients again and returns null.
    DocumentSourceClient getDocumentSourceClient() {
        if (httpFetch == null) {
            RPV1DocumentSourceClient rpv1 = new RPV1DocumentSourceClient();
            RPV2DocumentSourceClient rpv2 = new RPV2DocumentSourceClient();
            RPV3DocumentSourceClient rpv3 = new RPV3DocumentSourceClient();
            rpv1.addSource(getConnectorName(), rscanAPI.getURLPrefix());
            rpv2.addSource(getConnectorName(), rscanAPI.getURLPrefix());
            rpv3.addSource(getConnectorName(), rscanAPI.getURLPrefix());

            switch (config.getRemoteScanServlet().getRetrieveFetchProtocol()) {
            case none:
                httpFetch = null;
                break;
            case v1:
                httpFetch = rpv1;
                break;
            case v2:
                httpFetch = rpv2;
                break;
            case rpv3:
                httpFetch = rpv3;
                break;
            default:
                getLogger().warn("Fetch protocol " + config.getRemoteScanServlet().getRetrieveFetchProtocol() + " is not supported.");
                httpFetch = null;
                break;
            }
        }

        return httpFetch;
    }

    // Returns null when no fetch protocol applies. Otherwise it builds a context for this
    // connector and URI, lets the client fill context.document, and converts that document.
    @Override
    public Document fetch(String uri, String[] securityTokens, boolean shouldCheckSecurityTokens) throws Exception
    {
        DocumentSourceClient fetcher = getDocumentSourceClient();

        if (fetcher == null) {
            return null;
        }
        FetchContext context = FetchUtils.buildContext(getConnectorName(), uri, securityTokens, shouldCheckSecurityTokens);
        fetcher.fetch(context);

        return DocumentUtils.fromPDOC(context.document);
    }

    // Only applyConfigIfChanged writes configSet and connectorName; only getDocumentSourceClient
    // writes httpFetch.
    private boolean configSet = false;
    private String connectorName = null;
    private DocumentSourceClient httpFetch = null;

    // Used to determine whether we need to refresh the connector configuration
    // or not when launching a new scan or scratch operation.
    private final CVConfig cloudviewConfig = new CVConfig();

}
