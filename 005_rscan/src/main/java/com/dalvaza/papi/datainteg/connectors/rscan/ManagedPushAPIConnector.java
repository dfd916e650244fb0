/*
 * Runs a Push API server for as long as a scan lasts and forwards each document it receives to the
 * target PushAPI, optionally through configured Push API filters. scan clears the abort flag,
 * starts a PAPIServlet around a PAPIProxy aimed at the given PushAPI, and then blocks on a lock
 * condition. It wakes when onScanAborted, on another thread, sets the flag and signals; it then
 * stops the servlet and the proxy. The flag, lock and condition are the state these two methods
 * share. When source ownership is kept, the proxy gets a builder that opens a separate Push API
 * client for each incoming source, using the host and port from this connector's entry in
 * Connectors.xml.
 */
package com.dalvaza.papi.datainteg.connectors.rscan;

import com.dalvaza.bee.ConfigurationReader;
import com.dalvaza.cloudview.indexing.papi.PAPIServlet;
import com.dalvaza.cloudview.utils.ConfigElementsUtils;
import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.connectors.server.ConnectorDefinitionBuilder;
import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.mercury.mami.connect.v10.ConnectorList;
import com.dalvaza.papi.datainteg.connectors.PAPIProxy;
import com.dalvaza.papi.framework.connectors.Connector;
import com.dalvaza.papi.framework.connectors.ConnectorCapabilities;
import com.dalvaza.papi.framework.connectors.ConnectorConfig;
import com.dalvaza.papi.framework.connectors.PushAPIFilterConfig;
import com.dalvaza.papi.framework.connectors.PushAPIFilters;
import com.dalvaza.papi.framework.connectors.ScanModeDefinition;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIFactory;
import com.dalvaza.papi.helper.PushAPIVersion;
import com.dalvaza.papi.server.ConnectorDefinition;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Declares one scan mode, full, with a permanent-work workflow and no fetch support, so a scan
 * ends only through an abort or an interrupt.
 */
@PropertyLabel("Managed Push API")
@CVComponentDescription("Managed Push API")
@PropertyDescription("A proxy connector waiting for incoming documents on a Push API server. This is useful to take benefits of Push API filters on documents sent by unmanaged connectors when those Push API filters cannot be plugged at client-side or <code>.NET</code> connectors .")
@CVComponentConfigClass(
        configClass=ManagedPushAPIConnector.ManagedPushAPIConnectorConfig.class
)
@ConnectorCapabilities(
        canFetch=false,
        scanModes=@ScanModeDefinition(
                name="full",
                workflow=ConnectorCapabilities.Workflow.PERMANENT_WORK
        )
)
public class ManagedPushAPIConnector extends Connector {

    /**
     * Keeps the typed configuration so that scan and the per-source builder can read the port,
     * thread count, ownership flag and filters.
     */
    public ManagedPushAPIConnector(ManagedPushAPIConnectorConfig config) throws Exception {
        super(config);
        this.config = config;
    }

    @Override
    public void scan(final PushAPI papi, final String scanMode, final Object scanModeConfig) throws Exception
    {
        try { // an abort asked while no scan ran was meant for an earlier scan
            abortLock.lock();
            abortRequested = false;
        } finally {
            abortLock.unlock();
        }
        getLogger().info("Starting PAPI servlet on port "+config.getPAPIPort());
        // With ownership kept, the proxy is given a builder that opens per-source clients;
        // otherwise it is given null and has only the target set on the next line.
        final PAPIProxy receiver = new PAPIProxy(
            config.getKeepSourceOwnership() ?
                buildSpecificPAPIBuilder() : null
        );        
        receiver.setTargetPAPI(papi);
        // A thread count of zero or less becomes -1, so 0 and -3 both pass -1 while 8 passes 8;
        // the setter's description says a non-positive value means threads are created as needed.
        final PAPIServlet servlet = new PAPIServlet(config.getPAPIPort(), receiver, config.getNumberOfThreads() <= 0 ? -1 : config.getNumberOfThreads());
        servlet.start(ConfigElementsUtils.getProductSecurityConfig().getPushAPISecurity());
        try { // block until an abort request is received
            abortLock.lock();
            // An abort that arrives before the wait begins is kept in abortRequested, so it is not
            // lost, and a wake-up without an abort request keeps the scan waiting.
            while (!abortRequested)
                abortCondition.await();
            // Consumes the request, so the flag is already clear when the next scan starts.
            abortRequested = false;
        } catch(InterruptedException t) {
            // Do nothing
        } finally {
            abortLock.unlock();
        }
        // Reached after an abort and also after an interrupt; the servlet is stopped first, then
        // the proxy it was feeding.
        getLogger().info("Stopping PAPI servlet.");
        servlet.stop();
        receiver.stop();
    }

    /**
     * The builder runs once per source the proxy asks for; each call rereads Connectors.xml, so
     * host and port come from the current master file.
     */
    private PAPIProxy.SourceSpecificPAPIBuilder buildSpecificPAPIBuilder()
    {
        return new PAPIProxy.SourceSpecificPAPIBuilder()
        {
            @Override
            public PushAPI buildPushAPI(String source, String user, String password)
            {
                try
                {
                    final com.dalvaza.mercury.mami.connect.v10.Connector connectorConfig = ((ConnectorList) ConfigurationReader.getMasterFileContent("Connectors.xml"))
                        .getConnectorByName(ManagedPushAPIConnector.this.getConnectorName());
                    final ConnectorDefinition lowConnectorConfig = ConnectorDefinitionBuilder.build(
                        connectorConfig,
                        Thread.currentThread().getContextClassLoader()
                    );
                    // Opens a V4 HTTP client to the indexing host and port under the incoming
                    // source name, passing the sender's user and password.
                    PushAPI endPoint = PushAPIFactory.createHttp(
                        PushAPIVersion.PAPI_V4,
                        lowConnectorConfig.papiHost, lowConnectorConfig.papiPort, source,
                        null,
                        user, password
                    );
                    final PushAPIFilterConfig[] papiFiltersConf = ManagedPushAPIConnector.this.config.getPushAPIFilters();
                    // Filters wrap the client only when at least one is configured; a null or
                    // empty array returns the bare client.
                    if (papiFiltersConf != null && papiFiltersConf.length > 0)
                        endPoint = new PushAPIFilters(endPoint, papiFiltersConf, null).getPushAPI();
                    return endPoint;
                } catch (Exception t) {
                    // buildPushAPI declares no checked exceptions, so any failure in the lookup,
                    // the definition build or client creation is rethrown unchecked.
                    throw new RuntimeException(t);
                }
            }
        };
    }

    /**
     * Sets the flag under the lock before signalling, so scan's wait loop sees the request whether
     * it is already waiting or not; signal is enough because scan is the only method in the shown
     * code that waits on this condition.
     */
    @Override
    public void onScanAborted(String scanMode) throws Exception
    {
        getLogger().info("Received abort request.");
        try
        {
            abortLock.lock();
            abortRequested = true;
            abortCondition.signal();
        } finally {
            abortLock.unlock();
        }
    }

    /**
     * Configuration bean exposed through getter and setter pairs; the constructor only derives a
     * default port.
     */
    public static class ManagedPushAPIConnectorConfig extends ConnectorConfig {

        public ManagedPushAPIConnectorConfig()
        {
            try
            {
                // If NGBASEPORT holds an integer, the default port is that value plus 5, so 10000
                // gives 10005; an unset or non-numeric value leaves the port at 0 until it is set.
                final String basePortS = System.getenv("NGBASEPORT");
                if (basePortS != null)
                    this.papiPort = Integer.parseInt(basePortS) + 5;
            } catch (NumberFormatException nfe) { /* nothing */ }
        }

        @PropertyDescription("Specifies the network port of the PAPI server run by this connector.")
        @IsMandatory(true)
        public void setPAPIPort(int port) {
            this.papiPort = port;
        }
        public int getPAPIPort() {
            return papiPort;
        }
        private int papiPort;

        @PropertyDescription("If enabled, CloudView will consider that documents pushed by this connector are owned by the real source.Otherwise, CloudView will consider this connector owner of all pushed documents, and the <i>fetch</i> operation won't be supported.</br>If sources of this connector implement the <i>fetch</i> capability, it is interesting to enable this option.</br> In this case, source connectors and this managed connector must have different names so that CloudView can distinguish them. If the source is an <i>unmanaged connector</i> running outside of CloudView, you must register its name with an <i>Unmanaged (Push API)</i> connector and configure its fetch configuration accordingly (in the <i>Advanced</i> tab of the unmanaged connector.")
        public void setKeepSourceOwnership(boolean keepSourceOwnership) {
            this.keepSourceOwnership = keepSourceOwnership;
        }
        public boolean getKeepSourceOwnership() {
            return keepSourceOwnership;
        }
        /**
         * True by default, so per-source clients are used unless this is turned off.
         */
        private boolean keepSourceOwnership = true;
        
        @PropertyDescription("Specifies the number of threads available for the Push API server.</br>If a value less or equals than 0 is specified, then the Push API server will create as much threads as needed, but will reuse available ones.")
        public void setNumberOfThreads(int numberOfThreads) {
            this.numberOfThreads = numberOfThreads;
        }
        public int getNumberOfThreads() {
            return numberOfThreads;
        }
        /**
         * Zero by default, which scan passes to the servlet as -1.
         */
        private int numberOfThreads = 0;

    }

    private final ManagedPushAPIConnectorConfig config;
    private final Lock abortLock = new ReentrantLock();
    private final Condition abortCondition = abortLock.newCondition();
    /**
     * Read and written only while abortLock is held, in scan and onScanAborted.
     */
    private boolean abortRequested;
}
