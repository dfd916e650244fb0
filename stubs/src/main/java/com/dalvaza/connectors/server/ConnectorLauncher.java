/* Stand-in for the host platform's connector server: plays the platform's part for one connector (the platform is not available here). */
package com.dalvaza.connectors.server;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import com.dalvaza.mercury.component.IntrospectableComponent;
import com.dalvaza.mercury.component.CVComponentIntrospector;
import com.dalvaza.mercury.component.IntrospectionQuery;
import com.dalvaza.mercury.component.config.CVComponentConfig;
import com.dalvaza.mercury.plugin.CVComponentBuilder;
import com.dalvaza.mercury.plugin.CVPluginManager;
import com.dalvaza.papi.framework.connectors.Connector;
import com.dalvaza.papi.framework.connectors.ConnectorCapabilities;
import com.dalvaza.papi.framework.connectors.ConnectorConfig;
import com.dalvaza.papi.framework.connectors.ConnectorState;
import com.dalvaza.papi.framework.connectors.ConnectorStatus;
import com.dalvaza.papi.framework.connectors.CountingPushAPI;
import com.dalvaza.papi.framework.connectors.PushAPIFilter;
import com.dalvaza.papi.framework.connectors.PushAPIFilterConfig;
import com.dalvaza.papi.framework.connectors.PushAPIFilters;
import com.dalvaza.papi.framework.connectors.ScanModeConfigNone;
import com.dalvaza.papi.framework.connectors.ScanModeDefinition;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PartContainer;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIFactory;
import com.dalvaza.papi.helper.PushAPISession;
import com.dalvaza.papi.helper.PushAPIVersion;
import com.dalvaza.papi.helper.pipe.PipedPushAPI;

/**
 * Builds a connector from a configuration file of flat keys and drives it as the platform would.
 *
 * <pre>
 * connector=CLASS            the connector class
 * name=NAME                  the connector's name (also its name on the Push API)
 * papi.host, papi.port       the Push API server (none: the pipes alone are the target)
 * papi.version               2, 4, replay or empty (tries 4, then 2)
 * papi.protocol              http (default) or https
 * papi.login, papi.password
 * pipe.N=CLASS               Push API pipe plug-ins, pipe.0 nearest the server
 * pipe.N.KEY=VALUE           the pipe's keys
 * config.KEY=VALUE           the connector's configuration, e.g. config.RootPaths.0.RootKey=/data
 * scan.MODE.KEY=VALUE        the configuration of a scan mode that has one
 * </pre>
 *
 * Commands: scan [MODE], fetch URI, introspect QUERYCLASS [KEY=VALUE...], scratch.
 */
public class ConnectorLauncher implements AutoCloseable {

    protected final Map<String, String> settings;
    protected final PrintStream out;
    protected final CVComponentBuilder builder;
    protected final ConnectorConfig config;
    protected final Connector connector;
    protected final String name;
    protected PushAPI target;

    public ConnectorLauncher(Map<String, String> settings, PrintStream out) throws Exception {
        this.settings = settings;
        this.out = out;
        this.name = required("name");
        this.builder = new CVComponentBuilder(Class.forName(required("connector")));
        this.config = (ConnectorConfig) builder.buildConfig(prefixed("config."));
        builder.checkConfig(config, true);
        for (PushAPIFilterConfig filter : config.getPushAPIFilters() == null ? new PushAPIFilterConfig[0] : config.getPushAPIFilters()) {
            if (filter.getEnabled()) {  // the platform checks each filter's configuration with the filter's check class
                CVPluginManager.getCurrentInstance().getComponent(filter.getComponentClassName()).getBuilder().checkConfig(filter, true);
            }
        }
        this.connector = (Connector) builder.buildComponent(new Object[] { config });
        connector.init(name, false);
        connector.getState(Connector.DEFAULT_SCAN_MODE).setStatus(ConnectorStatus.IDLE);
    }

    public static Map<String, String> load(String file) throws Exception {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        Map<String, String> settings = new LinkedHashMap<String, String>();
        for (String key : new TreeMap<Object, Object>(p).keySet().toArray(new String[0])) {
            settings.put(key, p.getProperty(key));
        }
        return settings;
    }

    public Connector getConnector() {
        return connector;
    }

    protected String required(String key) {
        String value = settings.get(key);
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("missing setting '" + key + "'");
        }
        return value.trim();
    }

    protected Map<String, String> prefixed(String prefix) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> e : settings.entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                values.put(e.getKey().substring(prefix.length()), e.getValue());
            }
        }
        return values;
    }

    /** The Push API the connector pushes to: the server, then the pipes in their order; built once. */
    public synchronized PushAPI buildPushAPI() throws Exception {
        if (target != null) {
            return target;
        }
        PushAPI papi = null;
        String host = settings.get("papi.host");
        if (host != null && !host.isEmpty()) {
            String version = settings.getOrDefault("papi.version", "");
            PushAPIVersion v = "replay".equalsIgnoreCase(version) ? PushAPIVersion.PAPI_REPLAY : PushAPIVersion.parse(version);
            String port = required("papi.port");
            String login = settings.get("papi.login");
            String password = settings.get("papi.password");
            papi = "https".equalsIgnoreCase(settings.get("papi.protocol"))
                ? PushAPIFactory.createHttps(v, host, port, name, connectorType(), login, password)
                : PushAPIFactory.createHttp(v, host, port, name, connectorType(), login, password);
        }
        for (int i = 0; settings.containsKey("pipe." + i); i++) {
            Map<String, String> keys = prefixed("pipe." + i + ".");
            Method create = Class.forName(settings.get("pipe." + i).trim())
                .getMethod("createPushAPIPlugin", PushAPI.class, String[].class, String[].class);
            papi = (PushAPI) create.invoke(null, papi, keys.keySet().toArray(new String[0]), keys.values().toArray(new String[0]));
        }
        if (papi == null) {
            throw new IllegalArgumentException("no Push API: set papi.host and papi.port, or a pipe such as fake");
        }
        target = papi;
        return papi;
    }

    protected String connectorType() {
        return connector.getClass().getName();
    }

    /** Runs one scan; returns the state that counted it. */
    public ConnectorState scan(String mode) throws Exception {
        if (mode == null) {
            mode = Connector.DEFAULT_SCAN_MODE;
        }
        if (!connector.getScanModes().contains(mode)) {
            throw new IllegalArgumentException("unknown scan mode '" + mode + "', the connector has " + connector.getScanModes());
        }
        ConnectorState state = connector.getState(mode);
        PushAPIFilters filters = new PushAPIFilters(new PipedPushAPI(buildPushAPI()), config.getPushAPIFilters(), PushAPIFilter.class);
        CountingPushAPI papi = new CountingPushAPI(filters, state);
        state.setStatus(ConnectorStatus.WORKING);
        state.startScan();
        try {
            // the platform runs each scan in a push session of the chain
            PushAPISession session = new PushAPISession(papi);
            connector.scan(papi, mode, scanModeConfig(mode));
            session.close();
            state.stopScan();
            state.setStatus(ConnectorStatus.IDLE);
        } catch (Exception e) {
            state.currentScan.exception = e;
            state.stopScan();
            state.setStatus(ConnectorStatus.ERROR, e.getMessage(), e);
            throw e;
        } finally {
            filters.release();
        }
        return state;
    }

    /** Aborts the scan running in that mode as the platform does: its state goes ABORTING, then the connector is told. */
    public void abort(String mode) throws Exception {
        mode = mode == null ? Connector.DEFAULT_SCAN_MODE : mode;
        connector.selfAbortScan(mode, "abort requested");
        connector.onScanAborted(mode);
    }

    protected Object scanModeConfig(String mode) throws Exception {
        ConnectorCapabilities caps = connector.getClass().getAnnotation(ConnectorCapabilities.class);
        if (caps != null) {
            for (ScanModeDefinition def : caps.scanModes()) {
                if (def.name().equals(mode) && def.configClass() != ScanModeConfigNone.class) {
                    Object scanConfig = def.configClass().getDeclaredConstructor().newInstance();
                    CVComponentBuilder.fill(scanConfig, prefixed("scan." + mode + "."));
                    return scanConfig;
                }
            }
        }
        return null;
    }

    /** Fetches a document; it goes through the PushAPI filters that take part in fetch. */
    public Document fetch(String uri) throws Exception {
        Document document = connector.fetch(uri, new String[0], false);
        if (document == null || config.getPushAPIFilters() == null) {
            return document;
        }
        final List<Document> fetched = new ArrayList<Document>();
        PushAPIFilters filters = new PushAPIFilters(new PipedPushAPI(null) {
            @Override
            public void addDocument(Document d) {
                fetched.add(d);
            }

            @Override
            public void addDocumentList(Document[] list) {
                fetched.addAll(java.util.Arrays.asList(list));
            }
        }, config.getPushAPIFilters(), PushAPIFilter.Fetch.class);
        try {
            filters.addDocument(document);
        } finally {
            filters.release();
        }
        for (Document d : fetched) {
            if (uri.equals(d.getUri())) {
                return d; // filters may emit other documents beside the one asked for
            }
        }
        return fetched.isEmpty() ? null : fetched.get(fetched.size() - 1);
    }

    /** Runs a query through the connector's introspector. */
    public Object introspect(String queryClass, Map<String, String> queryValues) throws Exception {
        IntrospectableComponent ic = connector.getClass().getAnnotation(IntrospectableComponent.class);
        if (ic == null) {
            throw new IllegalArgumentException(connector.getClass().getName() + " answers no introspection query");
        }
        Class<?> introspectorClass = ic.introspectorV2Class() != Object.class ? ic.introspectorV2Class() : ic.introspectorClass();
        CVComponentIntrospector introspector = (CVComponentIntrospector) introspectorClass.getDeclaredConstructor().newInstance();
        IntrospectionQuery query = (IntrospectionQuery) Class.forName(queryClass).getDeclaredConstructor().newInstance();
        CVComponentBuilder.fill(query, queryValues);
        return introspector.execute((CVComponentConfig) config, query);
    }

    public void scratch() throws Exception {
        PushAPI papi = buildPushAPI();
        connector.scratch(papi);
    }

    @Override
    public void close() throws Exception {
        connector.callBeforeDestruction();
        if (target instanceof AutoCloseable) {
            ((AutoCloseable) target).close();
        }
    }

    protected void print(ConnectorState state, String mode) {
        ConnectorState.ScanStatus s = state.previousScan;
        if (s == null) {
            return; // no scan ran (the chain could not be built)
        }
        out.println("scan " + mode + ": " + state.getStatus() + " pushed=" + s.pushedObjects + " deleted=" + s.deletedObjects
            + " scanned=" + s.scannedObjects + " in " + (s.endTime - s.startTime) + " ms");
    }

    protected static String describe(Object answer) throws Exception {
        if (answer == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(answer.getClass().getSimpleName()).append(" {");
        for (Method m : answer.getClass().getMethods()) {
            if (m.getParameterCount() == 0 && m.getDeclaringClass() != Object.class
                && (m.getName().startsWith("get") || m.getName().startsWith("is"))) {
                Object v = m.invoke(answer);
                sb.append(' ').append(m.getName()).append('=')
                  .append(v instanceof Object[] ? java.util.Arrays.toString((Object[]) v) : v);
            }
        }
        return sb.append(" }").toString();
    }

    /** Reports an error as the connector gave it: its class and message, and those of its causes. */
    protected static String describeError(Throwable t) {
        StringBuilder sb = new StringBuilder();
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
            if (c instanceof java.lang.reflect.InvocationTargetException) {
                continue;
            }
            sb.append(sb.length() == 0 ? "" : "\n  caused by: ").append(c.getClass().getName())
              .append(c.getMessage() == null ? "" : ": " + c.getMessage());
        }
        return sb.toString();
    }

    public static void main(String[] args) {
        System.exit(run(args, System.out, System.err));
    }

    public static int run(String[] args, PrintStream out, PrintStream err) {
        if (args.length < 2) {
            err.println("usage: ConnectorLauncher CONFIG_FILE scan [MODE] | fetch URI | introspect QUERYCLASS [KEY=VALUE...] | scratch");
            return 2;
        }
        try (ConnectorLauncher launcher = new ConnectorLauncher(load(args[0]), out)) {
            String command = args[1];
            if ("scan".equals(command)) {
                String mode = args.length > 2 ? args[2] : Connector.DEFAULT_SCAN_MODE;
                // an interrupt (Ctrl-C) aborts the scan, and waits for it to end
                java.util.concurrent.CountDownLatch ended = new java.util.concurrent.CountDownLatch(1);
                Thread abort = new Thread(() -> {
                    try {
                        launcher.abort(mode);
                        ended.await(30, java.util.concurrent.TimeUnit.SECONDS);
                    } catch (Exception e) {
                        err.println("ERROR: " + describeError(e));
                    }
                });
                Runtime.getRuntime().addShutdownHook(abort);
                try {
                    launcher.print(launcher.scan(mode), mode);
                } catch (Exception e) {
                    launcher.print(launcher.connector.getState(mode), mode);
                    throw e;
                } finally {
                    ended.countDown();
                    try {
                        Runtime.getRuntime().removeShutdownHook(abort);
                    } catch (IllegalStateException e) {
                        // shutting down: the hook is running
                    }
                }
            } else if ("fetch".equals(command) && args.length > 2) {
                Document document = launcher.fetch(args[2]);
                out.println(document);
                for (Part part : document == null ? new PartContainer() : document.getPartContainer()) {
                    String mime = part.getCertifiedMime() != null ? part.getCertifiedMime() : part.getMimeHint();
                    out.println("part " + part.getName() + " " + mime + " " + part.getLength() + " bytes");
                }
            } else if ("introspect".equals(command) && args.length > 2) {
                Map<String, String> values = new LinkedHashMap<String, String>();
                for (int i = 3; i < args.length; i++) {
                    int eq = args[i].indexOf('=');
                    values.put(args[i].substring(0, eq), args[i].substring(eq + 1));
                }
                out.println(describe(launcher.introspect(args[2], values)));
            } else if ("scratch".equals(command)) {
                launcher.scratch();
                out.println("scratch: done");
            } else {
                err.println("unknown command " + command);
                return 2;
            }
            return 0;
        } catch (Throwable e) {
            err.println("ERROR: " + describeError(e));
            return 1;
        }
    }
}
