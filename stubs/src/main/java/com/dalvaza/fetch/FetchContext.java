/* Stand-in for the platform's fetch service (document source clients and their context). */
package com.dalvaza.fetch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One fetch: what is asked (source, uri, the user's security tokens) and, once fetched, the document. */
public class FetchContext {
    public String source;
    public String uri;
    public String[] securityTokens;
    public boolean checkSecurityTokens;
    /** The fetched document, null when the source has none. */
    public Document document;

    /** A fetched document as the fetch service hands it on: uri, stamp, metas and parts. */
    public static class Document {
        public String uri;
        public String stamp;
        public final List<String[]> metas = new ArrayList<String[]>();
        public final Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
    }
}
