/*
 * Starts a PushAPIServer with connectors rs and rm, plus two RemoteScanServlets, one hosting
 * SampleCSVConnector and one hosting ManagedPushAPIConnector. It writes a JAXB Connectors.xml
 * declaring rs and rm as managed connectors with their remote configurations. RScanConnector is
 * launched against one servlet at a time, with its own Push API pointing at the server. The first
 * test scans a CSV folder twice, then runs the managed connector remotely until aborted; the
 * second expects a RemoteScanException when no servlet answers.
 */
package com.dalvaza.papi.datainteg.connectors.rscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvaza.cloudview.papiserver.PushAPIServer;
import com.dalvaza.connectors.server.ConnectorLauncher;
import com.dalvaza.connectors.server.RemoteScanServlet;
import com.dalvaza.mercury.mami.connect.v10.Connector;
import com.dalvaza.mercury.mami.connect.v10.ConnectorList;
import com.dalvaza.papi.datainteg.connectors.rscan.exceptions.RemoteScanException;
import com.dalvaza.papi.framework.connectors.event.impl.sample.SampleCSVConnector;
import com.dalvaza.papi.framework.connectors.introspection.CheckConnectivity;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.PushAPIFactory;
import com.dalvaza.papi.helper.PushAPIVersion;

import exa.bee.KeyValue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.JAXB;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The remote scan connector drives a remote scan servlet stand-in whose connector pushes back through the proxy. */
public class RScanConnectorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PushAPIServer server;
    private RemoteScanServlet csvServlet;
    private RemoteScanServlet managedServlet;

    @Before
    public void start() throws Exception {
        // Server connectors rs and rm match the names the launcher settings give.
        server = new PushAPIServer(0, Arrays.asList("rs", "rm"), null).start();
        // Each servlet uses port 0; getPort gives the chosen port.
        csvServlet = new RemoteScanServlet(0, "rscan", SampleCSVConnector.class.getName(), Collections.<String, String>emptyMap()).start();
        managedServlet = new RemoteScanServlet(0, "rscan", ManagedPushAPIConnector.class.getName(), Collections.<String, String>emptyMap()).start();
    }

    @After
    public void stop() {
        server.stop();
        csvServlet.stop();
        managedServlet.stop();
        // Cleared so later tests don't read this test's connector list.
        System.clearProperty("configDir");
    }

    private static KeyValue kv(String key, String value) {
        return new KeyValue(key, value);
    }

    /** A declared connector whose remote configuration holds these pairs. */
    private static Connector declared(String name, KeyValue... remote) {
        // Marked managed; the remote pairs sit under the single key RemoteConnectorConfiguration
        // in the connector's config.
        Connector c = new Connector(name, null);
        c.managed = true;
        c.getConfig().getKeyValue().add(new KeyValue().withKey("RemoteConnectorConfiguration").withKeyValue(Arrays.asList(remote)));
        return c;
    }

    private Map<String, String> settings(String name, int servletPort) {
        Map<String, String> s = new LinkedHashMap<String, String>();
        // Launches the proxy connector itself; its pushes go to the server through papi.host and
        // papi.port, version 4.
        s.put("connector", RScanConnector.class.getName());
        s.put("name", name);
        s.put("papi.host", "127.0.0.1");
        s.put("papi.port", String.valueOf(server.getPort()));
        s.put("papi.version", "4");
        s.put("config.RemoteScanServlet.Host", "127.0.0.1");
        // The servlet this proxy drives.
        s.put("config.RemoteScanServlet.Port", String.valueOf(servletPort));
        return s;
    }

    @Test
    public void remoteScansArriveThroughTheProxyAndAbortStopsBoth() throws Exception {
        File csv = tmp.newFolder("csv");
        // Two rows separated by ';', which the test expects to become two documents.
        Files.write(new File(csv, "one.csv").toPath(), "a;1\nb;2\n".getBytes(StandardCharsets.UTF_8));
        int managedPort = ManagedPushAPIConnectorTest.freePort();
        File configDir = tmp.newFolder("config");
        ConnectorList connectors = new ConnectorList();
        // rs reads the csv folder and maps column index 1 of each row to meta number.
        connectors.connector.add(declared("rs", kv("StorageDir", csv.getPath()), new KeyValue().withKey("Mappings")
            .withKeyValue(Arrays.asList(new KeyValue().withKey("0").withKeyValue(Arrays.asList(kv("Index", "1"), kv("MetaName", "number")))))));
        // rm listens on managedPort; with KeepSourceOwnership false, the test expects a push from
        // any source name to land under rm.
        connectors.connector.add(declared("rm", kv("PAPIPort", String.valueOf(managedPort)), kv("KeepSourceOwnership", "false")));
        // Written before the first launcher starts, and found through configDir.
        JAXB.marshal(connectors, new File(configDir, "Connectors.xml"));
        System.setProperty("configDir", configDir.getPath());

        // the remote CSV connector scans the folder; its documents come back counted by this connector
        try (ConnectorLauncher launcher = new ConnectorLauncher(settings("rs", csvServlet.getPort()), System.out)) {
            // The check is told which connector to look up: rs.
            CheckConnectivity.Answer answer = (CheckConnectivity.Answer) launcher.introspect(CheckConnectivity.class.getName(),
                Collections.singletonMap("ConnectorName", "rs"));
            assertTrue(answer.isOk());
            // Both rows arrive, counted by the proxy.
            assertEquals(2, launcher.scan(null).previousScan.pushedObjects);
            // The first stored document carries number "1".
            assertEquals("1", server.connector("rs").documents.values().iterator().next().getMeta("number"));
            assertEquals(2, server.connector("rs").documents.size());
            // the remote connector resumes from the checkpoint the proxy reads from this connector's Push API
            assertEquals(0, launcher.scan(null).previousScan.pushedObjects);
        }

        // a remote connector that scans until aborted: the abort reaches it, and the proxy stops with the scan
        final ConnectorLauncher launcher = new ConnectorLauncher(settings("rm", managedServlet.getPort()), System.out);
        // Holds an exception from the scan thread, rethrown after the thread ends.
        final Exception[] failure = new Exception[1];
        Thread scan = new Thread(() -> {
            try {
                launcher.scan(null);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        scan.start();
        // Waits until the remote managed connector listens.
        ManagedPushAPIConnectorTest.waitForPort(managedPort);
        // Pushed under source name "elsewhere" straight to the remote connector's port, yet it
        // must land on the server under rm.
        PushAPIFactory.createHttp(PushAPIVersion.PAPI_V4, "127.0.0.1", String.valueOf(managedPort), "elsewhere", null, null, null)
            .addDocument(new Document("far/1", "s"));
        assertTrue(server.connector("rm").documents.containsKey("far/1"));
        // Same abort-and-join rounds: up to 50, 200 ms each.
        for (int i = 0; i < 50 && scan.isAlive(); i++) {
            launcher.abort(null);
            scan.join(200);
        }
        assertFalse("the scan ends on abort", scan.isAlive());
        if (failure[0] != null) throw failure[0];
        // After the abort, the proxy's own state counts the one relayed document.
        assertEquals(1, launcher.getConnector().getState().previousScan.pushedObjects);
        launcher.close();
    }

    @Test
    public void anUnreachableServletGivesTheRemoteScanError() throws Exception {
        // A port that was free a moment ago, so no servlet answers there.
        int nobody = ManagedPushAPIConnectorTest.freePort();
        try (ConnectorLauncher launcher = new ConnectorLauncher(settings("rs", nobody), System.out)) {
            // The check throws instead of returning a failing answer.
            launcher.introspect(CheckConnectivity.class.getName(), Collections.<String, String>emptyMap());
            fail("no servlet answers");
        } catch (RemoteScanException e) {
            // The message names the URL tried, with that port.
            assertTrue(e.getMessage(), e.getMessage().contains("cannot reach the remote scan servlet at http://127.0.0.1:" + nobody));
        }
    }
}
