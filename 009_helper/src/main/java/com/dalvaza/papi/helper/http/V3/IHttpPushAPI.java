/*
 * Holds the constants an HTTP push client shares, such as the parameter prefix, the default URL
 * prefix and the version header. It also declares accessors for credentials, connector type,
 * certificate policy, session state and target URL.
 */
package com.dalvaza.papi.helper.http.V3;

public interface IHttpPushAPI {

    /** The prefix to set parameters. */
    public static final String PREFIX_PARAMETER = "PAPI_";

    public static final String DEFAULT_URL_PREFIX = "papi";

    /**
     * Header name that goes with the HTTP_PAPI_VERSION value declared below.
     */
    public static final String HTTPPAPI_VERSION_KEY = "X-Papi-Version";
    public static final String HTTP_PAPI_VERSION = "4";

    // Shall we compact the ndoc part body?
    public static final boolean DEFAULT_NDOC_COMPACTION = true;

    public String getLogin();

    public String getPassword();

    public String getConnectorType();

    public boolean acceptAllCertificate();

    public boolean hasSession();

    public String getUrl();

    public long getSessionId();
}
