/*
 * Each public method sends one request through call, which joins the base URL, the encoded
 * connector name, the command and an optional query. call also adds the basic authorization header
 * when a login was given and writes an optional UTF-8 text body. It returns the reply body as a
 * string, or throws RemoteScanException for a non-200 reply or an I/O failure. KeyValue trees
 * leave through toProperties and come back through fromProperties. No field changes after
 * construction.
 */
package com.dalvaza.papi.datainteg.connectors.rscan.client.http;

import com.dalvaza.papi.datainteg.connectors.ProxyForUnmanagedConnector;
import com.dalvaza.papi.datainteg.connectors.rscan.exceptions.RemoteScanException;
import com.dalvaza.papi.framework.connectors.introspection.CheckConnectivity;
import com.dalvaza.papi.helper.Protocol;

import exa.bee.KeyValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Client of a remote scan servlet, which runs an unmanaged connector on its machine. Requests go
 * to {@code <urlPrefix>/connectors/<name>/<command>}; configurations travel as properties, one
 * flat key per value ("Mappings.0.Index"). A reply other than 200 carries the servlet's error.
 * <pre>
 * process_config          POST  the process settings of the connector
 * config                  POST  its configuration (properties body)
 * default_config          GET   the default configuration of the servlet's connector (properties)
 * scan?mode=&amp;papiHost=&amp;papiPort=   POST  runs a scan pushing to that Push API; answers when it ends
 * clear?papiHost=&amp;papiPort=       POST  clears the connector's documents and checkpoints
 * abort                   POST  aborts the running scan
 * check_connectivity      GET   lines "ok true|false", "error ...", "warning ...", "info ..."
 * </pre>
 */
public class HTTPRScanAPI {
    private final String urlPrefix;
    /**
     * Complete Authorization header value, or null so that call sends no header when the login is
     * null.
     */
    private final String authorization;

    public HTTPRScanAPI(Protocol protocol, String host, String port, String urlPrefix, String login, String password) {
        // Strips leading and trailing slashes so the join below puts exactly one slash before the
        // prefix; a null or all-slash prefix leaves the base URL at host:port.
        String prefix = urlPrefix == null ? "" : urlPrefix.replaceAll("^/+|/+$", "");
        this.urlPrefix = protocol + host + ":" + port + (prefix.isEmpty() ? "" : "/" + prefix);
        // A null password is sent as empty: login "a" with no password encodes "a:".
        this.authorization = login == null ? null
            : "Basic " + Base64.getEncoder().encodeToString((login + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8));
    }

    /** The servlet's base URL, protocol and host included. */
    public String getURLPrefix() {
        return urlPrefix;
    }

    public void setProcessConfiguration(String connectorName) throws RemoteScanException {
        // Empty query and null body, so the POST carries no content.
        call("POST", connectorName, "process_config", "", null);
    }

    public void setConnectorConfiguration(String connectorName, KeyValue configuration) throws RemoteScanException {
        call("POST", connectorName, "config", "", toProperties(configuration));
    }

    public KeyValue getDefaultConnectorConfiguration(String connectorName) throws RemoteScanException {
        // The reply text is parsed as properties into a tree by fromProperties.
        return fromProperties(call("GET", connectorName, "default_config", "", null));
    }

    public void scan(ProxyForUnmanagedConnector.PAPIProxyConfig targetPAPI, String scanMode, KeyValue scanModeConfig) throws RemoteScanException {
        // The query starts with mode, and target appends &papiHost=...&papiPort=..., or nothing
        // when the target host is null; the scan mode configuration travels as the properties
        // body.
        call("POST", targetPAPI.connectorName, "scan", "mode=" + enc(scanMode) + target(targetPAPI), toProperties(scanModeConfig));
    }

    public void clear(ProxyForUnmanagedConnector.PAPIProxyConfig targetPAPI) throws RemoteScanException {
        // With no mode before it, the leading & of the target string is dropped so the query
        // begins with papiHost; a null host leaves an empty query and no question mark.
        call("POST", targetPAPI.connectorName, "clear", target(targetPAPI).replaceFirst("^&", ""), null);
    }

    public void abortScan(String connectorName) throws RemoteScanException {
        call("POST", connectorName, "abort", "", null);
    }

    public CheckConnectivity.Answer checkConnectivity(String connectorName) throws RemoteScanException {
        CheckConnectivity.Answer answer = new CheckConnectivity.Answer();
        // Lines are split on \n only; kinds other than the four below are ignored, and a line
        // without a space is a kind with empty text.
        for (String line : call("GET", connectorName, "check_connectivity", "", null).split("\n")) {
            int space = line.indexOf(' ');
            String kind = space < 0 ? line : line.substring(0, space);
            String text = space < 0 ? "" : line.substring(space + 1);
            // The text is trimmed so a trailing \r does not matter; parseBoolean is true only for
            // "true" in any case, so an odd or missing value sets false.
            if ("ok".equals(kind)) answer.setOk(Boolean.parseBoolean(text.trim()));
            else if ("error".equals(kind)) answer.addError(text);
            else if ("warning".equals(kind)) answer.addWarning(text);
            else if ("info".equals(kind)) answer.addInfo(text);
        }
        return answer;
    }

    private static String target(ProxyForUnmanagedConnector.PAPIProxyConfig targetPAPI) {
        // The port goes into the query as it stands, without encoding.
        return targetPAPI.host == null ? "" : "&papiHost=" + enc(targetPAPI.host) + "&papiPort=" + targetPAPI.port;
    }

    private static String enc(String s) {
        // Null becomes empty; form encoding turns a space into +.
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private String call(String method, String connectorName, String command, String query, String body) throws RemoteScanException {
        // A null connector name leaves an empty path segment, as in .../connectors//abort.
        String url = urlPrefix + "/connectors/" + enc(connectorName == null ? "" : connectorName) + "/" + command + (query.isEmpty() ? "" : "?" + query);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            // Only calls given a body write one, as UTF-8 text/plain; every caller passing null
            // sends none.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode completes the request; a refused connection or unknown host surfaces
            // here as an IOException.
            int code = connection.getResponseCode();
            if (code != 200) {
                // The servlet's error body, trimmed, ends the message; a missing error stream
                // gives empty text. RemoteScanException is not an IOException, so it passes the
                // catch below.
                throw new RemoteScanException("remote scan servlet " + url + " answered " + code + ": " + read(connection.getErrorStream()).trim());
            }
            return read(connection.getInputStream());
        } catch (IOException e) {
            // Network and stream failures are wrapped with the URL, keeping the original as cause.
            throw new RemoteScanException("cannot reach the remote scan servlet at " + url + ": " + e, e);
        }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null, which yields empty text here instead of failing.
        if (in == null) {
            return "";
        }
        // Reads the whole stream, closes it and decodes the bytes as UTF-8.
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            i.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** The pairs as properties, nested keys joined with dots. */
    static String toProperties(KeyValue kv) throws RemoteScanException {
        Properties p = new Properties();
        if (kv != null) {
            flatten(kv, "", p);
        }
        StringWriter out = new StringWriter();
        try {
            // store escapes keys and values and writes a date comment first, so even a null
            // configuration gives a non-empty body.
            p.store(out, null);
        } catch (IOException e) {
            throw new RemoteScanException(e);
        }
        return out.toString();
    }

    /**
     * Depth-first: each leaf key is its path joined with dots, so Mappings>0>Index=3 becomes
     * Mappings.0.Index=3. A node with children contributes only its children and its own value is
     * dropped; a leaf with a null value is skipped.
     */
    private static void flatten(KeyValue kv, String prefix, Properties p) {
        for (KeyValue child : kv.getKeyValue()) {
            String key = prefix + child.getKey();
            if (child.getKeyValue().isEmpty()) {
                if (child.getValue() != null) {
                    p.setProperty(key, child.getValue());
                }
            } else {
                flatten(child, key + ".", p);
            }
        }
    }

    static KeyValue fromProperties(String text) throws RemoteScanException {
        Properties p = new Properties();
        try {
            p.load(new StringReader(text));
        } catch (IOException e) {
            throw new RemoteScanException(e);
        }
        KeyValue root = new KeyValue();
        // TreeMap sorts keys as strings, so children are created in that order: Mappings.10 comes
        // before Mappings.2.
        for (Map.Entry<Object, Object> e : new TreeMap<Object, Object>(p).entrySet()) {
            KeyValue node = root;
            // Each dot-separated part walks down to a child or creates it; when several children
            // share a key the last one is taken.
            for (String part : e.getKey().toString().split("\\.")) {
                KeyValue next = null;
                for (KeyValue child : node.getKeyValue()) {
                    if (part.equals(child.getKey())) next = child;
                }
                if (next == null) {
                    node.getKeyValue().add(next = new KeyValue().withKey(part));
                }
                node = next;
            }
            // The value lands on the node of the last part; keys a=1 and a.b=2 give node a with
            // value 1 and child b.
            node.setValue(e.getValue().toString());
        }
        return root;
    }
}
