/* Stand-in for the platform's Push API server (the indexing server connectors push to is not available here). */
package com.dalvaza.cloudview.papiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import com.dalvaza.papi.helper.PushAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Executors;

/**
 * A small Push API server on a loopback port. It keeps, per declared connector, the documents,
 * checkpoints and session it is sent, answers each command of the HTTP protocols from what it
 * stores, and prints one line per command received.
 * <pre>
 * /connectors/&lt;name&gt;/&lt;command&gt;            protocol 2 (multipart in, XML out)
 * /papi/4/connectors/&lt;name&gt;/&lt;command&gt;    protocol 4 (PAPI_ parameters in, lines out)
 * /push4A/&lt;command&gt;?iu=..&amp;source=&lt;name&gt;   protobuf protocol
 * /replay/1.0/connectors/&lt;name&gt;          streamed commands
 * /config/&lt;source&gt;[?key=k]               config API, read from &lt;configDir&gt;/&lt;source&gt;.xml
 * </pre>
 * Usage: {@code PushAPIServer <port> <connector>[,<connector>...] [configDir]} (port 0 picks a free one).
 */
public class PushAPIServer {
    private final HttpServer server;
    private final Map<String, ConnectorStore> connectors = new LinkedHashMap<String, ConnectorStore>();
    private final File configDir;
    private final long session = System.currentTimeMillis();
    PrintStream log = System.out;
    private Receiver receiver;

    /** Takes what the server receives: each connector that pushes to it gets its writes handed to a Push API. */
    public interface Receiver {
        PushAPI getPushAPI(String connector, String login, String password) throws Exception;
    }

    /** A server that accepts any connector and hands its writes to the receiver (threads 0 or less: as many as needed). */
    public PushAPIServer(int port, Receiver receiver, int threads) throws IOException {
        this(port, java.util.Collections.<String>emptyList(), null);
        this.receiver = receiver;
        if (threads > 0) server.setExecutor(Executors.newFixedThreadPool(threads));
    }

    public PushAPIServer(int port, Collection<String> connectorNames, File configDir) throws IOException {
        for (String name : connectorNames) {
            if (!name.trim().isEmpty()) connectors.put(name.trim(), new ConnectorStore(name.trim()));
        }
        this.configDir = configDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/connectors/", safe(new V2Protocol(this)));
        server.createContext("/papi/", safe(new V4Protocol(this)));
        server.createContext("/config/", safe(new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                config(exchange);
            }
        }));
        addProtocols();
    }

    /** The protocols whose handlers use the project's message classes. */
    protected void addProtocols() {
        server.createContext("/push4A/", safe(new V4AProtocol(this)));
        server.createContext("/replay/", safe(new ReplayProtocol(this)));
    }

    public PushAPIServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The store of a declared connector, or null. */
    public ConnectorStore connector(String name) {
        synchronized (connectors) {
            if (receiver != null && !name.isEmpty() && !connectors.containsKey(name)) {
                try {
                    connectors.put(name, new ConnectorStore(name, receiver.getPushAPI(name, null, null)));
                } catch (Exception e) {
                    print("error", name, "receiver", String.valueOf(e));
                }
            }
            return connectors.get(name);
        }
    }

    /** The push session of this server run, handed to the connectors that ask for it. */
    long session() {
        return session;
    }

    /** Prints the line telling what arrived. */
    synchronized void print(String protocol, String connector, String command, String details) {
        String line = "[" + protocol + "] " + connector + " " + command + (details == null || details.isEmpty() ? "" : " " + details);
        log.println(line.replace("\r", "\\r").replace("\n", "\\n"));
        log.flush();
    }

    private HttpHandler safe(final HttpHandler handler) {
        return new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    handler.handle(exchange);
                } catch (Throwable t) {
                    print("error", "-", exchange.getRequestURI().toString(), String.valueOf(t));
                    try {
                        reply(exchange, 500, null, String.valueOf(t));
                    } catch (Throwable ignored) {
                        // the reply was already under way
                    }
                } finally {
                    exchange.close();
                }
            }
        };
    }

    static void reply(HttpExchange exchange, int code, Map<String, String> headers, String body) throws IOException {
        reply(exchange, code, headers, "text/plain; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int code, Map<String, String> headers, String type, byte[] body) throws IOException {
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    static String xml(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The V2 error body, also used by the config API. */
    static String error(String type, String shortMessage) {
        return "<error><type>" + xml(type) + "</type><short_message>" + xml(shortMessage) + "</short_message><message>"
                + xml(type + ": " + shortMessage) + "</message></error>";
    }

    /** Splits "/prefix/a/b" after the prefix into its url-decoded segments. */
    static String[] segments(HttpExchange exchange, String prefix) {
        String path = exchange.getRequestURI().getRawPath().substring(prefix.length());
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length; i++) parts[i] = java.net.URLDecoder.decode(parts[i], StandardCharsets.UTF_8);
        return parts;
    }

    // ---------------------------------------------------------------- config API

    private void config(HttpExchange exchange) throws IOException {
        String[] seg = segments(exchange, "/config/");
        String source = seg.length > 0 ? seg[0] : "";
        Request request = new Request(exchange, false);
        String key = request.get("key");
        print("config", source, "get", key == null ? "(all)" : "key=" + key);
        File file = configDir == null ? null : new File(configDir, source + ".xml");
        Properties props = new Properties();
        if (file != null && file.isFile()) {
            FileInputStream in = new FileInputStream(file);
            try {
                props.loadFromXML(in);
            } finally {
                in.close();
            }
        } else if (!connectors.containsKey(source)) {
            reply(exchange, 400, null, "text/xml; charset=UTF-8", error("InvalidConnectorError", "unknown source " + source).getBytes(StandardCharsets.UTF_8));
            return;
        }
        // a list is stored as key.0, key.1, ... as the local property-file config API does
        TreeMap<String, java.util.List<String>> conf = new TreeMap<String, java.util.List<String>>();
        for (String name : props.stringPropertyNames()) {
            int dot = name.lastIndexOf('.');
            boolean indexed = dot > 0 && name.substring(dot + 1).matches("\\d+");
            String k = indexed ? name.substring(0, dot) : name;
            if (!conf.containsKey(k)) conf.put(k, new java.util.ArrayList<String>());
            if (!indexed) conf.get(k).add(props.getProperty(name));
        }
        for (String k : conf.keySet()) {
            for (int i = 0; props.getProperty(k + "." + i) != null; i++) conf.get(k).add(props.getProperty(k + "." + i));
        }
        StringBuilder out = new StringBuilder();
        if (key == null) {
            out.append("<conf>");
            for (Map.Entry<String, java.util.List<String>> e : conf.entrySet()) {
                out.append("<key name=\"").append(xml(e.getKey())).append("\">");
                for (String v : e.getValue()) out.append("<value>").append(xml(v)).append("</value>");
                out.append("</key>");
            }
            out.append("</conf>");
        } else if (props.getProperty(key) != null) {
            out.append("<value>").append(xml(props.getProperty(key))).append("</value>");
        } else if (conf.containsKey(key)) {
            out.append("<list>");
            for (String v : conf.get(key)) out.append("<value>").append(xml(v)).append("</value>");
            out.append("</list>");
        } else {
            reply(exchange, 400, null, "text/xml; charset=UTF-8", error("InvalidConfigKeyError", key).getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(exchange, 200, null, "text/xml; charset=UTF-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: PushAPIServer <port> <connector>[,<connector>...] [configDir]");
            System.exit(2);
        }
        PushAPIServer server = new PushAPIServer(Integer.parseInt(args[0]), Arrays.asList(args[1].split(",")),
                args.length > 2 ? new File(args[2]) : null).start();
        System.out.println("Push API server listening on 127.0.0.1:" + server.getPort() + ", connectors " + server.connectors.keySet());
    }
}
