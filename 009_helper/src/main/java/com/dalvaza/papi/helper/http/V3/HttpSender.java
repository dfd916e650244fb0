/*
 * Each instance collects the parameters of one command and then sends them. send builds the query
 * from the session id and the request parameters, then opens the connection. It sets the version,
 * connector type and authorization headers and writes the other parameters as multipart parts, in
 * the order they were added. On 200 it returns the response stream; on any other code readError
 * turns the error body into a typed exception. The parameter list is never cleared, and the caller
 * reads and closes the returned stream.
 */
package com.dalvaza.papi.helper.http.V3;

import com.dalvaza.papi.helper.InvalidCommandErrorException;
import com.dalvaza.papi.helper.InvalidConnectorNameException;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.PushAPISessionMismatchException;
import com.dalvaza.papi.helper.PushAPISessionNotFoundException;
import com.dalvaza.papi.helper.ServerUnavailableException;
import com.dalvaza.papi.helper.UnknownErrorException;
import com.dalvaza.papi.helper.stream.ContentInputStream;
import com.dalvaza.papi.helper.utils.Base64Encoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Sends one Push API V4 command over HTTP.
 *
 * Request parameters go to the query string; command parameters (strings and part streams) go to
 * a multipart/form-data body, which makes the request a POST. The command is the last segment of
 * the path: {@code <url>/<command>}, or {@code <url>/<connector>/<command>} for the multi-connector
 * client. The answer is the response body, read by the caller. An error answer carries the error
 * type on its first line, the message on the second and, for a body part error, the name of the
 * part on the third.
 */
public class HttpSender {

    public enum HttpMethod {
        GET, POST
    }

    /** Session parameter added to every command sent inside a push session. */
    public static final String SESSION_PARAMETER = IHttpPushAPI.PREFIX_PARAMETER + "session";

    /** A parameter of a command. */
    public abstract static class HTTPParameter {
        /**
         * Name as sent; the body parameter classes store it already escaped.
         */
        protected final String name;

        protected HTTPParameter(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /** A parameter sent in the query string. */
    public static class HTTPRequestParameter extends HTTPParameter {
        /**
         * send form-encodes it into the query; null is sent as empty.
         */
        protected final String value;

        public HTTPRequestParameter(String name, String value) {
            super(name);
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** A text parameter sent in the body. */
    public static class HTTPCommandStringParameter extends HTTPParameter {
        protected final String value;

        /**
         * Escaping in the constructor makes a null or empty name fail here, before any connection
         * is opened.
         */
        public HTTPCommandStringParameter(String name, String value) throws PushAPIException {
            super(escapeName(name));
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** A part content sent in the body. */
    public static class HTTPCommandStreamParameter extends HTTPParameter {
        protected final ContentInputStream stream;

        /**
         * writeBody reads this stream to its end but does not close it.
         */
        public HTTPCommandStreamParameter(String name, ContentInputStream stream) throws PushAPIException {
            super(escapeName(name));
            this.stream = stream;
        }

        public ContentInputStream getStream() {
            return stream;
        }
    }

    /** The server refused one body part: its name tells which document and part. */
    public static class BodyPartPushAPIException extends PushAPIException {
        private static final long serialVersionUID = 1L;
        /**
         * Name of the refused part, taken from the third line of the error body.
         */
        protected final String partName;

        public BodyPartPushAPIException(String partName, PushAPIException cause) {
            // The message repeats the cause's, so it shows both the part and the reason.
            super("error in body part " + partName + ": " + cause.getMessage(), cause);
            this.partName = partName;
        }

        public String getPartName() {
            return partName;
        }
    }

    /**
     * Escapes a parameter name for the body: '%', quotes, backslashes and characters outside
     * printable ASCII become %XX of their UTF-8 bytes.
     */
    public static String escapeName(String name) throws PushAPIException {
        if (name == null || name.isEmpty()) {
            throw new PushAPIException("invalid empty parameter name");
        }
        StringBuilder sb = new StringBuilder(name.length());
        // Works on UTF-8 bytes, so one non-ASCII character gives several escapes: é is C3 A9 and
        // becomes %C3%A9; a quote becomes %22.
        for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c < 0x20 || c > 0x7e || c == '%' || c == '"' || c == '\\') {
                // forDigit returns lowercase hex digits, hence the uppercase conversion.
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                  .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            } else {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    /**
     * Null unless given; when set, it is sent as the version header on every request of this
     * sender.
     */
    protected final String version;
    /**
     * Insertion order is kept: request parameters go to the query, the rest go to the body in this
     * order.
     */
    protected final List<HTTPParameter> parameters = new ArrayList<HTTPParameter>();

    public HttpSender() {
        this(null);
    }

    /** A sender that announces the protocol version it speaks (used by ping). */
    public HttpSender(String version) {
        this.version = version;
    }

    public void addParameter(HTTPParameter parameter) {
        parameters.add(parameter);
    }

    public InputStream processRequest(HttpMethod method, IHttpPushAPI papi, String command) throws PushAPIException {
        return send(method, papi, papi.getUrl() + "/" + command);
    }

    public InputStream processRequest(HttpMethod method, IHttpPushAPI papi, String connectorName, String command) throws PushAPIException {
        try {
            // Encodes the connector name as one path segment; the String charset overload declares
            // UnsupportedEncodingException, an IOException, hence the catch.
            return send(method, papi, papi.getUrl() + "/" + URLEncoder.encode(connectorName, "UTF-8") + "/" + command);
        } catch (IOException e) {
            throw new UnknownErrorException(e);
        }
    }

    protected InputStream send(HttpMethod method, IHttpPushAPI papi, String url) throws PushAPIException {
        boolean hasBody = false;
        StringBuilder query = new StringBuilder();
        try {
            // When the client has an open session, its id comes first in the query.
            if (papi.hasSession()) {
                appendQuery(query, SESSION_PARAMETER, Long.toString(papi.getSessionId()));
            }
            for (HTTPParameter p : parameters) {
                if (p instanceof HTTPRequestParameter) {
                    appendQuery(query, p.getName(), ((HTTPRequestParameter) p).getValue());
                } else {
                    // Any parameter that is not for the query means a body, which later forces
                    // POST.
                    hasBody = true;
                }
            }
        } catch (IOException e) {
            throw new UnknownErrorException(e);
        }
        HttpURLConnection connection;
        try {
            // No question mark is added when nothing went to the query.
            connection = (HttpURLConnection) new URL(query.length() == 0 ? url : url + "?" + query).openConnection();
            // Certificate checks are replaced only on HTTPS connections and only when the client
            // asks for it.
            if (papi.acceptAllCertificate() && connection instanceof HttpsURLConnection) {
                acceptAll((HttpsURLConnection) connection);
            }
            // A body forces POST even when GET was asked; otherwise the asked method is used.
            connection.setRequestMethod(hasBody || method == HttpMethod.POST ? "POST" : "GET");
            if (version != null) {
                connection.setRequestProperty(IHttpPushAPI.HTTPPAPI_VERSION_KEY, version);
            }
            if (papi.getConnectorType() != null) {
                connection.setRequestProperty("Connector-Type", papi.getConnectorType());
            }
            // Authorization is sent only when both login and password are set.
            if (papi.getLogin() != null && papi.getPassword() != null) {
                connection.setRequestProperty("Authorization", "Basic " + Base64Encoder.encode(papi.getLogin() + ':' + papi.getPassword(), "UTF-8"));
            }
            // A POST with no body parameters still sends a multipart body, holding just the
            // closing delimiter.
            if (hasBody || method == HttpMethod.POST) {
                // A new random boundary for each request separates the parts.
                String boundary = "papi-" + UUID.randomUUID();
                connection.setDoOutput(true);
                // Chunked streaming sends the body as it is written, without buffering it first to
                // learn its length, which matters for large part streams.
                connection.setChunkedStreamingMode(PUSH_CHUNK_SIZE);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                try (OutputStream out = connection.getOutputStream()) {
                    writeBody(out, boundary);
                }
            }
            // Completes the request; a refused connection or unknown host shows up here or at
            // getOutputStream.
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                // The caller reads and closes this stream.
                return connection.getInputStream();
            }
            throw readError(code, connection.getErrorStream());
        } catch (ConnectException | UnknownHostException e) {
            throw new ServerUnavailableException("cannot reach " + url, e);
        } catch (IOException e) {
            throw new UnknownErrorException(e);
        }
    }

    /**
     * 64 KiB, used both as the chunk length and as the copy buffer size.
     */
    private static final int PUSH_CHUNK_SIZE = 0x10000;

    private static void appendQuery(StringBuilder query, String name, String value) throws IOException {
        if (query.length() > 0) {
            query.append('&');
        }
        // Names and values are form-encoded, so a space becomes +.
        query.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
    }

    protected void writeBody(OutputStream out, String boundary) throws IOException {
        byte[] buffer = new byte[PUSH_CHUNK_SIZE];
        for (HTTPParameter p : parameters) {
            if (p instanceof HTTPRequestParameter) {
                continue;
            }
            StringBuilder head = new StringBuilder();
            head.append("--").append(boundary).append("\r\n");
            head.append("Content-Disposition: form-data; name=\"").append(p.getName()).append('"');
            if (p instanceof HTTPCommandStreamParameter) {
                // The part also gets a filename, equal to its escaped name.
                head.append("; filename=\"").append(p.getName()).append("\"\r\n");
                head.append("Content-Type: application/octet-stream\r\n\r\n");
                out.write(head.toString().getBytes(StandardCharsets.UTF_8));
                InputStream in = ((HTTPCommandStreamParameter) p).getStream().getStreamReference();
                int n;
                // Copies until the end of the stream.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } else {
                // A string part closes the disposition line here, then declares UTF-8 text.
                head.append("\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n");
                out.write(head.toString().getBytes(StandardCharsets.UTF_8));
                String value = ((HTTPCommandStringParameter) p).getValue();
                out.write((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
            }
            // CRLF ends the content before the next delimiter.
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // Closing delimiter with trailing dashes; with no body parameters, this is the whole body.
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Turns an error answer into the matching exception. */
    protected static PushAPIException readError(int code, InputStream errorStream) throws IOException {
        String type = null;
        String message = null;
        String partName = null;
        if (errorStream != null) {
            // Reads up to three lines; each missing line stays null.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, StandardCharsets.UTF_8))) {
                type = reader.readLine();
                message = reader.readLine();
                partName = reader.readLine();
            }
        }
        // A 401 takes precedence over any typed error in the body.
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            return new UnknownErrorException("Http Unauthorized");
        }
        // An empty or missing body gives a generic error with the HTTP code, as for a 503 with no
        // body.
        if (type == null) {
            return new UnknownErrorException("http result code not supported by this client: " + code);
        }
        if ("InvalidCommandError".equals(type)) {
            return new InvalidCommandErrorException("API Internal error: unsupported command. details:" + message);
        } else if ("InvalidConnectorError".equals(type)) {
            return new InvalidConnectorNameException(message);
        } else if ("SessionNotFoundError".equals(type)) {
            return new PushAPISessionNotFoundException(message);
        } else if ("SessionMismatchError".equals(type)) {
            return new PushAPISessionMismatchException(message);
        } else if ("BodyPartError".equals(type) && partName != null) {
            return new BodyPartPushAPIException(partName, new UnknownErrorException(message));
        }
        // Unknown types keep their name in the message, as "type: message".
        return new UnknownErrorException(type + ": " + message);
    }

    /**
     * Installs, on this connection only, a TLS context whose trust manager accepts any certificate
     * chain and a hostname verifier that accepts any host.
     */
    private static void acceptAll(HttpsURLConnection connection) throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            } }, null);
            connection.setSSLSocketFactory(context.getSocketFactory());
            connection.setHostnameVerifier((host, session) -> true);
        } catch (Exception e) {
            // Setup failures surface as IOException, which send reports as UnknownErrorException.
            throw new IOException("cannot accept all certificates", e);
        }
    }
}
