/*
 * Fills a fetch context from the four given inputs only; every other field keeps whatever the
 * FetchContext constructor sets.
 */
package com.dalvaza.papi.datainteg.utils;

import com.dalvaza.fetch.FetchContext;

/** Fetch requests to the platform's document source clients. */
public class FetchUtils {
    public static FetchContext buildContext(String source, String uri, String[] securityTokens, boolean checkSecurityTokens) {
        FetchContext context = new FetchContext();
        context.source = source;
        context.uri = uri;
        context.securityTokens = securityTokens;
        context.checkSecurityTokens = checkSecurityTokens;
        return context;
    }
}
