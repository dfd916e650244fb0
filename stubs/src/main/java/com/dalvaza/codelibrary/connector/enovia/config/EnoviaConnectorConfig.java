/* Stand-in for the configuration of the maker's ENOVIA connector, which can't be had here. */
package com.dalvaza.codelibrary.connector.enovia.config;

import com.dalvaza.papi.framework.connectors.ConnectorConfig;

import java.util.Set;

/**
 * Holds the settings the project reads; the project's reflective wrapper looks up every getter at
 * once, so the others are here too and report "not set" (null).
 */
public class EnoviaConnectorConfig extends ConnectorConfig {
    private final EnoviaConnectorAdvancedConfig advanced = new EnoviaConnectorAdvancedConfig();

    public EnoviaConnectorAdvancedConfig getAdvanced() { return advanced; }

    public Integer getWorkUnitsByPartialCheckpoint() { return null; }
    public String getFcsActionUrlReplaceReplacement() { return null; }
    public Integer getMaxIndexingMatrixConnections() { return null; }
    public String getSecurityTokensHookProcessor() { return null; }
    public String getUser() { return null; }
    public Short getFileMaxSize() { return null; }
    public String getXmlConfigurationFile() { return null; }
    public Integer getCheckpointDelayInMinutes() { return null; }
    public Integer getMaxDocsPerType() { return null; }
    public Boolean getProcessDeletedObjects() { return null; }
    public Boolean getFetchAllXMLFields() { return null; }
    public String getFcsActionUrlReplaceRegex() { return null; }
    public Integer getBOTypeExecutorThreads() { return null; }
    public String getBOTypeChunkExecutorThreads() { return null; }
    public Boolean getLogEachSubmittedBO() { return null; }
    public Integer getFCSStreamBufferSize() { return null; }
    public Boolean getStreamFCSDownload() { return null; }
    public Boolean getFilterFileWithoutExtension() { return null; }
    public Boolean getFCSTransactionReadOnly() { return null; }
    public Long getMaxFCSSizeByDocument() { return null; }
    public Long getSkipBOIfBiggerThan() { return null; }
    public Long getMaxFCSFilesByDocument() { return null; }
    public Boolean getFCSUseLocalFilesystem() { return null; }
    public Long getBOTypeMaxErrors() { return null; }
    public Boolean getLogEachRetrievedBO() { return null; }
    public String getPersistBOErrorsInDirectory() { return null; }
    public Boolean getFCSUseCheckoutPolicy() { return null; }
    public Boolean getTagWithSDCDirectives() { return null; }
    public String getServerTimeZone() { return null; }
    public Boolean getSendEmptyAttributes() { return null; }
    public Set<String> getMQLSelectablesForFCS() { return null; }
    public String getPassword() { return null; }
    public String getWebAppURL() { return null; }
    public String getMatrixURL() { return null; }
    public Short getBucketSize() { return null; }
    public String getWhere() { return null; }
    public Boolean getIndexFiles() { return null; }
    public Object getIndexing() { return null; }
    public Object getConnectivity() { return null; }
}
