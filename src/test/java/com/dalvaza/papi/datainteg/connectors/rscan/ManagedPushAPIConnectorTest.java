/*
 * Starts a PushAPIServer on an ephemeral port with connectors managed, crm and wiki. It writes a
 * Connectors.xml naming that server for the managed connector and points the configDir system
 * property at it. The managed connector's scan then runs on its own thread and opens a Push API
 * port. V4 and V2 HTTP clients push to that port, and the asserts read what the server stored
 * under crm and wiki. Aborting must end the scan and close the port, and the after method clears
 * configDir so later tests don't read this folder.
 */
package com.dalvaza.papi.datainteg.connectors.rscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.dalvaza.cloudview.papiserver.ConnectorStore;
import com.dalvaza.cloudview.papiserver.PushAPIServer;
import com.dalvaza.connectors.server.ConnectorLauncher;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIFactory;
import com.dalvaza.papi.helper.PushAPIVersion;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The managed Push API connector, run by the launcher, relays what V2 and V4 clients push to its port. */
public class ManagedPushAPIConnectorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Started before and stopped after each test.
     */
    private PushAPIServer server;

    @Before
    public void start() throws Exception {
        // Port 0 lets the OS choose; getPort gives the chosen one.
        server = new PushAPIServer(0, Arrays.asList("managed", "crm", "wiki"), null).start();
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("configDir");
    }

    static int freePort() throws IOException {
        // The OS-assigned port is returned after the socket closes.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void waitForPort(int port) throws Exception {
        // Up to 100 tries 100 ms apart, about ten seconds, before failing.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        fail("nothing listens on " + port);
    }

    @Test
    public void relaysEachSourceToTheServerUntilAborted() throws Exception {
        // the platform's connector list: where the managed connector's sources push
        File configDir = tmp.newFolder("config");
        // Connector list read through configDir: the managed connector's sources push to this
        // server.
        Files.write(new File(configDir, "Connectors.xml").toPath(), ("<ConnectorList><connector><name>managed</name>"
            + "<pushAPIServer>127.0.0.1:" + server.getPort() + "</pushAPIServer></connector></ConnectorList>").getBytes(StandardCharsets.UTF_8));
        System.setProperty("configDir", configDir.getPath());
        int port = freePort();
        Map<String, String> s = new LinkedHashMap<String, String>();
        s.put("connector", ManagedPushAPIConnector.class.getName());
        s.put("name", "managed");
        s.put("papi.host", "127.0.0.1");
        s.put("papi.port", String.valueOf(server.getPort()));
        s.put("papi.version", "4");
        // The port the connector opens for client pushes.
        s.put("config.PAPIPort", String.valueOf(port));
        final ConnectorLauncher launcher = new ConnectorLauncher(s, System.out);
        // Holds an exception from the scan thread, rethrown on the test thread once the scan ends.
        final Exception[] failure = new Exception[1];
        Thread scan = new Thread(() -> {
            try {
                launcher.scan(null);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        scan.start();
        // Pushes start only once the connector accepts connections.
        waitForPort(port);

        // Client connector name crm; the document is expected under the server connector of the
        // same name.
        PushAPI v4 = PushAPIFactory.createHttp(PushAPIVersion.PAPI_V4, "127.0.0.1", String.valueOf(port), "crm", null, null, null);
        Document account = new Document("account/1", "s1");
        account.addMeta("title", "Acme");
        v4.addDocument(account);
        PushAPI v2 = PushAPIFactory.createHttp(PushAPIVersion.PAPI_V2, "127.0.0.1", String.valueOf(port), "wiki", null, null, null);
        v2.addDocument(new Document("page/1", "s2"));
        v2.setCheckpoint("42");

        // Read right after the pushes with no wait, so each push must be relayed by the time the
        // client call returns.
        ConnectorStore.StoredDocument relayed = server.connector("crm").documents.get("account/1");
        assertNotNull(relayed);
        assertEquals("Acme", relayed.getMeta("title"));
        assertNotNull(server.connector("wiki").documents.get("page/1"));
        assertEquals("42", server.connector("wiki").getCheckpoint("")[0]);

        // Repeats abort followed by a 200 ms join, up to 50 rounds, until the scan thread ends.
        for (int i = 0; i < 50 && scan.isAlive(); i++) {
            launcher.abort(null);
            scan.join(200);
        }
        assertFalse("the scan ends on abort", scan.isAlive());
        if (failure[0] != null) throw failure[0];
        // A connection must now be refused.
        try (Socket closed = new Socket("127.0.0.1", port)) {
            fail("the Push API server still listens after the abort");
        } catch (IOException expected) {
            // stopped with the scan
        }
        // Closed only after the scan thread has ended.
        launcher.close();
    }
}
