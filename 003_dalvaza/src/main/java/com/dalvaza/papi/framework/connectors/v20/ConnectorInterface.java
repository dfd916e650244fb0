package com.dalvaza.papi.framework.connectors.v20;

import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.PushAPI;

import java.io.IOException;

/**
 * The Connector interface which shall be implemented by every connector
 */
public interface ConnectorInterface {
    /**
     * Check if the current scan has been asked to be aborted.
     * If this is the case, will throw a ConnectorAbortingException.
     */
    public void checkAbortingOperation() throws ConnectorAbortingException;

    /**
     * Asks the connector to abort its scan
     */
    public void selfAbortScan(String collection);

    /**
     * Fetch a complete document using its URI
     */
    public Document fetch(String URI, String[] metas, boolean content) throws Exception;

    /**
     * Fetch the security tokens of a given document
     */
    public MetaContainer getDocumentSecurityTokens(String URI) throws IOException;

    /**
     * Setup a scanning task according to an operation mode, a collection name and
     * a feeder.
     */
    public void scan(PushAPI feeder, String mode, Object collection) throws Exception;

    /**
     * Lifecycle callbacks with no scan id, unlike the v30 variants, so they cannot tell which scan
     * they refer to. Any exception thrown here propagates to the caller.
     */
    public void onScanAborted() throws Exception;

    public void onScanSuspended() throws Exception;

    public void onScanResumed() throws Exception;
}
