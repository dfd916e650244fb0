/* Stand-in for the platform's remote scan servlet: runs one kind of connector, through the launcher's code, for the managed connectors that drive it over HTTP. */
package com.dalvaza.connectors.server;

import com.dalvaza.mercury.component.IntrospectableComponent;
import com.dalvaza.mercury.component.SupportedQuery;
import com.dalvaza.mercury.plugin.CVComponentBuilder;
import com.dalvaza.papi.datainteg.utils.PAPIUtils;
import com.dalvaza.papi.framework.connectors.ConnectorState;
import com.dalvaza.papi.framework.connectors.introspection.CheckConnectivity;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.Part;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import exa.bee.KeyValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Serves {@code /<prefix>/connectors/<name>/<command>} on a loopback port for one connector class
 * (the requests are those the project's HTTPRScanAPI sends): it keeps each named connector's
 * configuration, and for scan, clear, check_connectivity and fetch builds that connector with a
 * {@link ConnectorLauncher} pushing to the Push API the request names (papiHost, papiPort, with
 * protocol 4) or, with none, to the settings the servlet was started with. A scan answers when it
 * ends; abort aborts it. Errors are answered with HTTP 500 and the launcher's error text.
 * Usage: {@code RemoteScanServlet <port> <connectorClass> [urlPrefix] [KEY=VALUE...]} (launcher settings).
 */
public class RemoteScanServlet {
    private final HttpServer server;
    private final String connectorClass;
    private final String prefix;
    private final Map<String, String> defaults;
    private final Map<String, Map<String, String>> configs = new ConcurrentHashMap<String, Map<String, String>>();
    private final Map<String, Object[]> running = new ConcurrentHashMap<String, Object[]>();
    PrintStream log = System.out;

    public RemoteScanServlet(int port, String urlPrefix, String connectorClass, Map<String, String> defaults) throws IOException {
        this.connectorClass = connectorClass;
        this.prefix = "/" + urlPrefix.replaceAll("^/+|/+$", "") + "/connectors/";
        this.defaults = defaults;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext(prefix, exchange -> {
            try {
                handle(exchange);
            } catch (Throwable t) {
                reply(exchange, 500, ConnectorLauncher.describeError(t));
            } finally {
                exchange.close();
            }
        });
    }

    public RemoteScanServlet start() {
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

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> q = new LinkedHashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            q.merge(key, value, (a, b) -> a + "," + b);
        }
        return q;
    }

    private static Map<String, String> properties(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        Properties p = new Properties();
        p.load(new StringReader(body.toString(StandardCharsets.UTF_8)));
        Map<String, String> values = new TreeMap<String, String>();
        for (String key : p.stringPropertyNames()) values.put(key, p.getProperty(key));
        return values;
    }

    private static String store(Properties p) throws IOException {
        StringWriter out = new StringWriter();
        p.store(out, null);
        return out.toString();
    }

    /** The launcher of the named connector with its configuration, pushing where the request says. */
    private ConnectorLauncher launcher(String name, Map<String, String> q, String mode, Map<String, String> scanConfig) throws Exception {
        Map<String, String> settings = new LinkedHashMap<String, String>(defaults);
        settings.put("connector", connectorClass);
        settings.put("name", name);
        if (q.get("papiHost") != null) {
            settings.put("papi.host", q.get("papiHost"));
            settings.put("papi.port", q.get("papiPort"));
            settings.put("papi.version", "4");
        }
        for (Map.Entry<String, String> e : configs.getOrDefault(name, new TreeMap<String, String>()).entrySet()) {
            settings.put("config." + e.getKey(), e.getValue());
        }
        for (Map.Entry<String, String> e : scanConfig.entrySet()) {
            settings.put("scan." + mode + "." + e.getKey(), e.getValue());
        }
        return new ConnectorLauncher(settings, log);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String[] seg = exchange.getRequestURI().getRawPath().substring(prefix.length()).split("/");
        String name = URLDecoder.decode(seg[0], StandardCharsets.UTF_8);
        String command = seg.length > 1 ? seg[1] : "";
        Map<String, String> q = query(exchange);
        log.println("[rscan] " + name + " " + command + (q.isEmpty() ? "" : " " + q));
        if ("process_config".equals(command)) {
            reply(exchange, 200, "");
        } else if ("config".equals(command)) {
            configs.put(name, properties(exchange));
            reply(exchange, 200, "");
        } else if ("default_config".equals(command)) {
            Properties p = new Properties();
            flatten(PAPIUtils.cvComponent2KV(new CVComponentBuilder(Class.forName(connectorClass)).getDefaultConfig()), "", p);
            reply(exchange, 200, store(p));
        } else if ("scan".equals(command)) {
            String mode = q.getOrDefault("mode", "full");
            try (ConnectorLauncher launcher = launcher(name, q, mode, properties(exchange))) {
                running.put(name, new Object[] {launcher, mode});
                try {
                    ConnectorState.ScanStatus s = launcher.scan(mode).previousScan;
                    reply(exchange, 200, "scan " + mode + ": pushed=" + s.pushedObjects + " deleted=" + s.deletedObjects);
                } finally {
                    running.remove(name);
                }
            }
        } else if ("clear".equals(command)) {
            try (ConnectorLauncher launcher = launcher(name, q, "", new TreeMap<String, String>())) {
                launcher.scratch();
            }
            reply(exchange, 200, "");
        } else if ("abort".equals(command)) {
            Object[] scan = running.get(name);
            if (scan != null) ((ConnectorLauncher) scan[0]).abort((String) scan[1]);
            reply(exchange, 200, scan == null ? "no scan running" : "aborting");
        } else if ("check_connectivity".equals(command)) {
            reply(exchange, 200, checkConnectivity(name, q));
        } else if ("fetch".equals(command)) {
            try (ConnectorLauncher launcher = launcher(name, q, "", new TreeMap<String, String>())) {
                Document d = launcher.fetch(q.get("uri"));
                reply(exchange, d == null ? 404 : 200, d == null ? "" : store(properties(d)));
            }
        } else {
            reply(exchange, 404, "unknown command " + command);
        }
    }

    private String checkConnectivity(String name, Map<String, String> q) {
        if (name.isEmpty()) {
            return "ok true\ninfo the remote scan servlet of " + connectorClass + " answers\n";
        }
        StringBuilder out = new StringBuilder();
        try (ConnectorLauncher launcher = launcher(name, q, "", new TreeMap<String, String>())) {
            IntrospectableComponent ic = launcher.getConnector().getClass().getAnnotation(IntrospectableComponent.class);
            boolean supported = false;
            for (SupportedQuery sq : ic == null ? new SupportedQuery[0] : ic.supportedQueries()) {
                supported |= sq.queryClass() == CheckConnectivity.class;
            }
            if (!supported) {
                return "ok true\ninfo " + connectorClass + " built with the configuration of " + name + "\n";
            }
            Map<String, String> values = new LinkedHashMap<String, String>();
            values.put("ConnectorName", name);
            CheckConnectivity.Answer a = (CheckConnectivity.Answer) launcher.introspect(CheckConnectivity.class.getName(), values);
            out.append("ok ").append(a.isOk()).append('\n');
            for (String e : a.getErrors() == null ? new String[0] : a.getErrors()) out.append("error ").append(e).append('\n');
            for (String w : a.getWarnings() == null ? new String[0] : a.getWarnings()) out.append("warning ").append(w).append('\n');
            for (String i : a.getInfos() == null ? new String[0] : a.getInfos()) out.append("info ").append(i).append('\n');
            return out.toString();
        } catch (Exception e) {
            return "ok false\nerror " + ConnectorLauncher.describeError(e).replace("\n", " ") + "\n";
        }
    }

    private static void flatten(KeyValue kv, String prefix, Properties p) {
        for (KeyValue child : kv.getKeyValue()) {
            if (child.getKeyValue().isEmpty()) {
                if (child.getValue() != null) p.setProperty(prefix + child.getKey(), child.getValue());
            } else {
                flatten(child, prefix + child.getKey() + ".", p);
            }
        }
    }

    /** A document as the fetch stand-in reads it. */
    private static Properties properties(Document d) throws IOException {
        Properties p = new Properties();
        p.setProperty("uri", d.getUri());
        if (d.getStamp() != null) p.setProperty("stamp", d.getStamp());
        int i = 0;
        for (Meta m : d.getMetaContainer().getList()) {
            p.setProperty("meta." + i + ".name", m.getName());
            p.setProperty("meta." + i++ + ".value", m.getValue());
        }
        i = 0;
        for (Part part : d.getPartContainer()) {
            p.setProperty("part." + i + ".name", part.getName());
            byte[] bytes = part.getBytes();
            if (bytes == null) {
                try (java.io.InputStream in = part.getStream()) {
                    bytes = in.readAllBytes();
                }
            }
            p.setProperty("part." + i++ + ".bytes", Base64.getEncoder().encodeToString(bytes));
        }
        return p;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: RemoteScanServlet <port> <connectorClass> [urlPrefix] [KEY=VALUE...]");
            System.exit(2);
        }
        Map<String, String> defaults = new LinkedHashMap<String, String>();
        for (int i = 3; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            defaults.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        RemoteScanServlet servlet = new RemoteScanServlet(Integer.parseInt(args[0]), args.length > 2 ? args[2] : "rscan", args[1], defaults).start();
        System.out.println("Remote scan servlet listening on 127.0.0.1:" + servlet.getPort() + " for " + args[1]);
    }
}
