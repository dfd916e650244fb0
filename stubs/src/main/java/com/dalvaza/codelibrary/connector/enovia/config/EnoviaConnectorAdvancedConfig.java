/* Stand-in for the configuration of the maker's ENOVIA connector, which can't be had here. */
package com.dalvaza.codelibrary.connector.enovia.config;

/**
 * Holds the settings the project reads; the project's reflective wrapper looks up every getter at
 * once, so the others are here too and report "not set" (null).
 */
public class EnoviaConnectorAdvancedConfig {
    private final EnoviaConnectorAdvancedSDCConfig sdc = new EnoviaConnectorAdvancedSDCConfig();

    public EnoviaConnectorAdvancedSDCConfig getSDC() { return sdc; }

    public String[] getMethods() { return null; }
    public String getSecurityTokensHookProcessor() { return null; }
    public Boolean getDisableSelectableIntrospection() { return null; }
    public Boolean getProcessDeletedObjects() { return null; }
    public Boolean getFetchAllXMLFields() { return null; }
    public Boolean getLogEachSubmittedBO() { return null; }
    public Boolean getLogEachRetrievedBO() { return null; }
    public String getServerTimeZone() { return null; }
    public Boolean getSendEmptyAttributes() { return null; }
    public Boolean getDisableGlobalWhereClause() { return null; }
    public Boolean getMQLPrintConfigDiagnosis() { return null; }
    public Boolean getImpersonateAtFetchOperation() { return null; }
    public String getWhere() { return null; }
    public Object getBOCVDocumentURIKey() { return null; }
    public Object getFCS() { return null; }
    public Object getSizing() { return null; }
    public Object getCheckConnectivity() { return null; }
}
