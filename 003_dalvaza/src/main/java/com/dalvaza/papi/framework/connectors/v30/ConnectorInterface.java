/*
 * Contract for a connector whose lifecycle and status calls each take a scan id, so one connector
 * can report on and control several scans separately. Callers abort, suspend or resume a scan by
 * id, poll its status and state, and ask which scan modes and name the connector declares.
 */
package com.dalvaza.papi.framework.connectors.v30;

import com.dalvaza.papi.framework.connectors.ConnectorAbortingException;
import com.dalvaza.papi.framework.connectors.ConnectorState;
import com.dalvaza.papi.framework.connectors.ConnectorStatus;

import java.util.Set;

/**
 * The Connector interface which shall be implemented by every connector
 */
public interface ConnectorInterface {

    /**
     * Asks the connector to abort its scan
     */
    public void selfAbortScan(String scanId, String mode);

    public void onScanAborted(String scanid) throws Exception;

    public void onScanSuspended(String scanid) throws Exception;

    public void onScanResumed(String scanid) throws Exception;

    /**
     * Declared to throw ConnectorAbortingException from the connectors package, not the v20 class
     * of the same name.
     */
    public void checkAbortingOperation(String scanId) throws ConnectorAbortingException;

    public ConnectorStatus getStatus(String scanId);

    public ConnectorState getState(String scanId);

    public Set<String> getScanModes();

    public String getConnectorName();

}
