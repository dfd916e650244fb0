package com.dalvaza.papi.framework.connectors;

import com.dalvaza.mercury.component.CVComponent;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.framework.connectors.v10.ConnectorInterface;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.PushAPISession;
import com.dalvaza.papi.helper.SecurityMeta;
import com.dalvaza.papi.helper.http.EndpointBuilder;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * The connector is an optional facet of the PushAPI framework.
 * <p>
 * It encapsulates mechanisms for migrating data from a data source (e.g., a database, a content system)
 * to a PushAPI instance.
 * <p>
 * The job of the connector is to manage the migration work: provide the PushAPI with documents;
 * manage updates to the remote source and correlate it with PushAPI documents.
 *
 */
@CVComponentConfigClass(configClass=ConnectorConfig.class, configCheckClass=ConnectorConfigCheck.class)
public abstract class Connector implements
        ConnectorInterface,
        com.dalvaza.papi.framework.connectors.v20.ConnectorInterface,
        com.dalvaza.papi.framework.connectors.v30.ConnectorInterface,
        CVComponent {

    /**
     * A thread factory naming its threads after a prefix given by the subclass.
     */
    protected abstract static class ConnectorNameThreadFactory implements ThreadFactory {
        /**
         * The group is fixed when the factory is built, so every thread it creates joins the same
         * group.
         */
        protected final ThreadGroup group;
        protected final AtomicInteger threadNumber = new AtomicInteger(1);

        protected ConnectorNameThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            // When a security manager is installed, its group is used instead of the creating
            // thread's group.
            if (s!=null) group=s.getThreadGroup();
            else group=Thread.currentThread().getThreadGroup();
        }

        /**
         * Returns the prefix name of threads of this threads pool
         * @return the prefix name of threads
         */
        protected abstract String getThreadPrefixName();

        /**
         * Creates a new non-daemon thread named "prefix-number".
         * If the prefix is null the name is "Connector-Thread-number"
         */
        @Override
        public Thread newThread(Runnable r) {
            StringBuilder thName = new StringBuilder();
            if (getThreadPrefixName()!=null) {
                thName.append(getThreadPrefixName());
            } else {
                thName.append("Connector-Thread");
            }
            // The counter starts at 1 and is atomic, so concurrent calls get distinct names such
            // as "prefix-1" and "prefix-2".
            thName.append('-').append(threadNumber.getAndIncrement());
            Thread newThread = new Thread(group, r, thName.toString(), 0);
            // Threads inherit daemon status and priority from the creating thread, so both are
            // reset explicitly here.
            if(newThread.isDaemon()) newThread.setDaemon(false);
            if (newThread.getPriority() != Thread.NORM_PRIORITY) newThread.setPriority(Thread.NORM_PRIORITY);
            return newThread;
        }
    }

    /**
     * The PAPI instance used for this connector
     * @deprecated
     */
    @Deprecated
    protected PushAPI papi = null;
    /**
     * The configuration environment used to configure this connector
     */
    protected ConnectorConfig config = null;
    public static final String DEFAULT_SCAN_MODE = "full";

    /**
     * A connector has to override the constructor to follow the specified format
     * The constructor allows a PushAPI instance and an environment object like a CVConfig
     * to enable the connector to configure itself.
     *
     * @param papi the PushAPI instance for which this connector has been configured
     * @param config the configuration of his connector
     * @throws Exception
     * @deprecated
     */
    @Deprecated
    public Connector(PushAPI papi, ConnectorConfig config) throws Exception {
        this.papi = papi;
        this.config = config;
        // Every connector starts with one state under "full". Counting is turned off only when the
        // class carries DisableCountingPapi.
        this.states.put(DEFAULT_SCAN_MODE,
                ConnectorState.builder()
                        .withSelfCounting(!this.getClass().isAnnotationPresent(DisableCountingPapi.class))
                        .build());
        this.scanModes.add(DEFAULT_SCAN_MODE);
    }

    public Connector(ConnectorConfig config) throws Exception {
        this(null, config);
    }

    /**
     * Initialization of the connector. Prefer not to load data within this method but in the synchronizeDocuments() method.
     * This method can be used to test the consistency of the provided configuration with the data source.
     * This method may be called with the service paused value, refer to onPause if you want to pausify this action
     * @throws Exception
     * @deprecated
     */
    @Deprecated
    protected void checkDataSourceAvailability() throws Exception {}
    @Override
    public void init() throws Exception {}

    /**
     * Performs a synchronization of all documents factorized on the data sources.
     * This method is responsible of the update of the documents into the papi instance
     * according the SynchronizationMode argument.
     * <p>
     * Be aware that the SynchronizationMode argument can be null. It is your role to interpret the definition
     * of the mode and apply the behavior to the documents you are manipulating.
     * <p>
     * The implementer can use the documents identifier to filter the source data if needed.
     * The identifiers are given with the store method when the service wants to synchronize the data or
     * with the requested identifiers of the fetch server method that forces a fetch of a re-deleted
     * document.
     *
     * @deprecated
     * @param mode The type of the synchronization.
     * @throws Exception
     */
    @Deprecated
    protected void synchronizeDocuments(SynchronizationMode mode) throws Exception {
        throw new Exception("Synchronize Documents is not implemented");
    }

    @Override
    public final Set<String> getScanModes() {
        return scanModes;
    }
    @Override
    public void scan(PushAPI papi, String scanMode, Object scanModeConfig) throws Exception {
        this.papi = papi;
        synchronizeDocuments(SynchronizationMode.FULL_REFRESH);
    }

    /**
     * Allows you to fetch any document from this connector.
     * Connectors do not need to override this method if you fetch a document before storing it
     * in the put calls. The framework offer you a way to send a referenced document which could be
     * already fetched through the connector fetch methods.
     */
    @Override
    public Document fetch(String pDocURI, String[] userSecTokens, boolean checkSecurity) throws Exception {
        // The status is taken from the "full" state whatever scan mode is running. Fetch is
        // refused until it leaves NOT_INITIALIZED or DISABLED.
        switch (getStatus(DEFAULT_SCAN_MODE)) {
            case NOT_INITIALIZED:
            case DISABLED:
                throw new PushAPIException("Connector is not ready for fetch");
            default:
                // The security check runs before the document is fetched, so a refused user never
                // causes a fetch.
                if (checkSecurity && !checkSecurityTokens(pDocURI, userSecTokens)) {
                    throw new UserNotAllowedException("this user is not allowed");
                }
                Document fetched = fetch(pDocURI);
                return fetched;
        }
    }

    /**
     * Connector needs to override this method if papi access functions do not send only one document
     * reference or if this connector does not support the refrenced documents mecanism.
     * The Document given to this method MUST be a reference.
     * @param uri
     * @throws Exception
     */
    @Override
    public Document fetch(String uri) throws Exception {
        throw new NoSuchMethodException("fetch is not implemented for this connector");
    }

    /**
     * Allows you to fetch a document security tokens without having to fetch a uri.
     * You should override this method if you can provide optimisation techniques (to perform a
     * triviale fetch of only security tokens).
     */
    @Override
    public MetaContainer getDocumentSecurityTokens(String pDocUri) throws IOException {
        // By default, give him a public document and let connector handle itself.
        MetaContainer rc = new MetaContainer();
        // With this default, every document is public, so checkSecurityTokens allows any non-null
        // token array.
        rc.addMeta(SecurityMeta.PUBLIC);
        return rc;
    }

    /**
     * Scratching the connector. In the default implementation, it simply:
     * <ul>
     * <li>clear all the checkpoints</li>
     * <li>delete all the documents from the papi instance</li>
     * </ul>
     * Just override this method if you want to get specific scratch features.
     *
     * @param nPapi The PushAPI to clear when the method is called.
     * @throws Exception
     */
    public void scratch(PushAPI nPapi) throws Exception {
        PushAPISession nPapiSession = new PushAPISession(nPapi);
        try {
            // Checkpoints are cleared before the documents under the root path "" are deleted. The
            // session is closed even if either step fails.
            nPapi.clearAllCheckpoints();
            nPapi.deleteDocumentRootPath("", true);
        } finally {
            nPapiSession.close();
        }
    }

    /**
     * Returns the configuration object that has been used to construct this instance.
     * This might be safely used after destruction of the instance but before the initialization
     * is called
     *
     * @return The config used to configure the connector.
     */
    @Override
    public ConnectorConfig getConnectorConfig() {
        return config;
    }

    /**
     * This method follows the state interpretation.<br>
     * Basically, the connector itself is not supposed to be (really) created
     * until the initialization is done.
     *
     * @return The state of the connector.
     */
    @Override
    public final ConnectorStatus getStatus(String scanMode) {
        ConnectorState s = getState(scanMode);
        return s.getStatus();
    }

    @Override
    @Deprecated
    public ConnectorStatus getStatus() {
        synchronized (states) {
            // With a single state there is nothing to compare. Otherwise the state whose status
            // has the highest ordinal wins.
            if (states.size() == 1) {
                return states.values().iterator().next().getStatus();
            }
            // Return the strongest status
            int status = 0;
            for (ConnectorState state : states.values()) {
                if (state.status.ordinal() > status) {
                    status = state.status.ordinal();
                }
            }
            // If the loop never raises the value, this returns the first ConnectorStatus constant.
            return ConnectorStatus.values()[status];
        }
    }

    @Override
    public final ConnectorState getState(String scanMode) {
        // This reads the map without synchronized(states), unlike the deprecated overloads.
        if (states.size() == 1) {
            return states.values().iterator().next(); // always return global state if there is only one
        }
        ConnectorState s = states.get(scanMode);
        if (s==null) {
            // An unknown scan mode falls back to the "full" state.
            return states.get(DEFAULT_SCAN_MODE);
        }
        return s;
    }

    @Deprecated
    public ConnectorState getState() {
        synchronized (states) {
            if (states.size() == 1) {
                return states.values().iterator().next(); // always return global state if there is only one
            }
            return states.get(DEFAULT_SCAN_MODE);
        }
    }

    @Override
    public void checkAbortingOperation(String scanMode) throws ConnectorAbortingException {
        if (getStatus(scanMode) == ConnectorStatus.ABORTING) {
            // The reason is passed to the exception only when one was set.
            if (getState(scanMode).getReasonForStatus() != null) {
                throw new ConnectorAbortingException(getState(scanMode).getReasonForStatus());
            } else {
                throw new ConnectorAbortingException();
            }
        }
    }

    @Override
    @Deprecated
    public void checkAbortingOperation() throws ConnectorAbortingException {
        if (getStatus()==ConnectorStatus.ABORTING) {
            if (getState().getReasonForStatus() != null) {
                throw new ConnectorAbortingException(getState().getReasonForStatus());
            } else {
                throw new ConnectorAbortingException();
            }
        }
    }

    @Override
    public Exception getStatusException() {
        return null;
    }

    /**
     * Method to check if we want to authorize viewing this resource or not.
     * The document is allowed if it is public or if a user token matches one of its tokens,
     * unless a matching token is negative.
     */
    @Override
    public boolean checkSecurityTokens(String pDocUri, String[] userSecurityTokens) {
        // A null token array throws, but an empty array is allowed and matches only public
        // documents.
        if (userSecurityTokens==null) {
            throw new IllegalArgumentException("No security tokens!");
        }
        try {
            final MetaContainer documentSecurityTokens = getDocumentSecurityTokens(pDocUri);
            boolean result = false;
            for (final Meta m : documentSecurityTokens) {
                final SecurityMeta authToken = new SecurityMeta(m);
                // A public token grants access but does not end the loop, so a matching negative
                // token later still denies it.
                if (authToken.isPublic()) {
                    result = true;
                    continue;
                }
                for (final String userToken : userSecurityTokens) {
                    if (authToken.getAbsoluteValue().equals(userToken)) {
                        // A matching negative token denies access at once, even if an earlier
                        // token had already allowed it.
                        if (authToken.isNegative()) {
                            return false;
                        } else {
                            result = true;
                        }
                    }
                }
            }
            return result;
        } catch (IOException io) {
            getLogger().warn("checkSecurityTokens", io);
        }
        return false;
    }

    /**
     * The callback performed when the service tries to abort the scanning because
     * a new crawl mode has been requested or stop document streaming must stop.
     * @param scanMode the current scan that is being aborted.
     * @throws Exception
     */
    @Override
    public void onScanAborted(String scanMode) throws Exception {
        // The per-mode callback forwards to the deprecated one, so older subclasses that override
        // only the no-argument form still get called.
        onScanAborted();
    }

    @Override
    @Deprecated
    public void onScanAborted() throws Exception {
        // we provide a dummy way to avoid a user compatibility breakage
    }

    /**
     * The callback performed when a crawl is suspended. At this point, the
     * scan method always is returned. 
     * @throws Exception
     */
    @Override
    public void onScanSuspended(String scanMode) throws Exception {
        onScanSuspended();
    }

    @Override
    @Deprecated
    public void onScanSuspended() throws Exception {
    }

    /**
     * The callback performed by the framework when the service resumes the
     * crawl.
     * <p>
     * Connectors should override this method to perform user defined tasks like
     * re-connecting the data source (if needed) or reinitialize some data sessions.
     * @throws Exception
     */
    @Override
    public void onScanResumed(String scanMode) throws Exception {
        onScanResumed();
    }

    @Override
    @Deprecated
    public void onScanResumed() throws Exception {
    }

    /**
     * The last callback before the deletion of a Connector instance.
     *
     * @throws Exception
     */
    @Override
    public void callBeforeDestruction() throws Exception {
    }

    @Override
    public String getConnectorName() {
        // The name is set only by init(String, boolean), so this throws if called before it.
        if (connectorName == null) {
            throw new RuntimeException("connector is not initialized yet.");
        }
        return connectorName;
    }
    /**
     * Sets the connector name, initializes the scan modes and their states, then calls init().
     */
    public final void init(String cName, boolean separateStates) throws Exception {
        // The name is set before init() runs, so getConnectorName works inside init().
        connectorName = cName;
        // Initialize scanmodes
        synchronized (states) {
            if (this.getClass().isAnnotationPresent(ConnectorCapabilities.class)) {
                ConnectorCapabilities caps = this.getClass().getAnnotation(ConnectorCapabilities.class);
                // The annotation's default already declares "full", so annotated connectors list
                // it even without declaring it themselves.
                for (ScanModeDefinition def : caps.scanModes()) {
                    scanModes.add(def.name());
                }
            }
            // The constructor always puts "full" in states, so this branch adds it to scanModes
            // only if that entry is missing.
            if (!states.containsKey(DEFAULT_SCAN_MODE)) {
                scanModes.add(DEFAULT_SCAN_MODE);
            }
        }
        // With separate states, every mode other than "full" gets its own fresh state. Otherwise
        // all modes share the single "full" state object.
        if (separateStates) {
            for (String scanMode : scanModes) {
                if (scanMode!=null && !scanMode.equals(DEFAULT_SCAN_MODE)) {
                    ConnectorState state = ConnectorState.builder()
                            .withSelfCounting(!this.getClass().isAnnotationPresent(DisableCountingPapi.class))
                            .build();
                    states.put(scanMode, state);
                }
            }
        } else {
            ConnectorState state = states.get(DEFAULT_SCAN_MODE);
            for (String scanMode : scanModes) {
                states.put(scanMode, state);
            }
        }
        // After this line, adding to scanModes throws, so init(String, boolean) cannot run twice.
        scanModes = Collections.unmodifiableSet(scanModes);
        init();
    }

    public EndpointBuilder<? extends PushAPI> getEndpointBuilder() {
        return null;
    }

    public Logger getLogger() {
        String suffix = connectorName;
        // Before a name is set, the logger is named after the class, for example "connectors.class
        // com.Foo".
        if (connectorName==null) suffix=""+this.getClass();
        return Logger.getLogger("connectors."+suffix);
    }

    public Logger getLogger(String suffix) {
        String loggerSuffix = connectorName;
        if (loggerSuffix==null) loggerSuffix=""+this.getClass();
        return Logger.getLogger("connectors."+loggerSuffix+"."+suffix);
    }

    @Override
    public void selfAbortScan(String scanMode, String reason) {
        boolean doStop = false;
        ConnectorState state = getState(scanMode);
        // The lock is the state object itself, so modes sharing one state also share the lock. An
        // IDLE state is never moved to ABORTING.
        synchronized (state) {
            if (state.getStatus()!=ConnectorStatus.IDLE) {
                state.setStatus(ConnectorStatus.ABORTING);
                doStop = true;
            }
        }
        if (doStop) {
            // The message is logged only when the status actually changed.
            getLogger().info("Aborting scan "+scanMode+' '+(reason!=null? ": "+reason : ""));
        }
    }

    @Override
    @Deprecated
    public void selfAbortScan(String reason) {
        boolean doStop = false;
        ConnectorState state = getState();
        synchronized (state) {
            if (state.getStatus()!=ConnectorStatus.IDLE) {
                state.setStatus(ConnectorStatus.ABORTING);
                doStop = true;
            }
        }
        if (doStop) getLogger().info("Aborting scan "+(reason!=null? ": "+reason : ""));
    }

    /**
     * The states of the scan modes of this connector.
     * Access to theses states is protected by synchronized(states). 
     */
    private final Map<String,ConnectorState> states = new HashMap<String,ConnectorState>();
    private Set<String> scanModes = new HashSet<String>();
    /**
     * The name this connector has been given.
     */
    private String connectorName = null;
}
