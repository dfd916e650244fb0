/* Stand-in for the platform's fetch service (document source clients and their context). */
package com.dalvaza.fetch.source;

import com.dalvaza.fetch.DocumentSourceClient;

/** Fetches from the sources with the remote fetch protocol, version 2. */
public class RPV2DocumentSourceClient extends DocumentSourceClient {
    @Override
    protected String version() {
        return "rpv2";
    }
}
