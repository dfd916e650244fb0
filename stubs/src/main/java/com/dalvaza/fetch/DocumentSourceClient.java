/* Stand-in for the platform's fetch service (document source clients and their context). */
package com.dalvaza.fetch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches documents from the sources it knows, each at a URL prefix:
 * GET {@code <prefix>/connectors/<source>/fetch?uri=..&token=..&check=..} answers the document as
 * properties (uri, stamp, meta.N.name/value, part.N.name/bytes in base64), 404 when there is none.
 */
public abstract class DocumentSourceClient {
    private final Map<String, String> sources = new ConcurrentHashMap<String, String>();

    /** The protocol version this client names in its requests. */
    protected abstract String version();

    public void addSource(String source, String urlPrefix) {
        sources.put(source, urlPrefix);
    }

    public void fetch(FetchContext context) throws IOException {
        String prefix = sources.get(context.source);
        if (prefix == null) {
            throw new IOException("unknown source " + context.source);
        }
        StringBuilder url = new StringBuilder(prefix).append("/connectors/").append(enc(context.source))
            .append("/fetch?protocol=").append(version()).append("&uri=").append(enc(context.uri))
            .append("&check=").append(context.checkSecurityTokens);
        for (String token : context.securityTokens == null ? new String[0] : context.securityTokens) {
            url.append("&token=").append(enc(token));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        int code = connection.getResponseCode();
        if (code == 404) {
            context.document = null;
            return;
        }
        if (code != 200) {
            throw new IOException("fetch " + context.uri + ": HTTP " + code + " " + read(connection.getErrorStream()));
        }
        Properties p = new Properties();
        p.load(new StringReader(read(connection.getInputStream())));
        FetchContext.Document document = new FetchContext.Document();
        document.uri = p.getProperty("uri");
        document.stamp = p.getProperty("stamp");
        for (int i = 0; p.getProperty("meta." + i + ".name") != null; i++) {
            document.metas.add(new String[] {p.getProperty("meta." + i + ".name"), p.getProperty("meta." + i + ".value")});
        }
        for (int i = 0; p.getProperty("part." + i + ".name") != null; i++) {
            document.parts.put(p.getProperty("part." + i + ".name"), Base64.getDecoder().decode(p.getProperty("part." + i + ".bytes")));
        }
        context.document = document;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        in.close();
        return out.toString(StandardCharsets.UTF_8);
    }
}
