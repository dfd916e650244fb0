/*
 * Holds the constants for the parameter prefix, default URL prefix and version header with its
 * value, plus three accessors implementations must supply.
 */
package com.dalvaza.papi.helper.http.replay;

public interface IHttpPushAPI {
    String PREFIX_PARAMETER      = "REPLAY_";
    String DEFAULT_URL_PREFIX    = "replay";
    String HTTPPAPI_VERSION_KEY = "X-Replay-Version";
    String HTTP_PAPI_VERSION = "1.0";
    boolean DEFAULT_NDOC_COMPACTION = true;
    
    String getConnectorType();
    
    public boolean acceptAllCertificate();
    
    public String getUrl() throws Exception;
}
