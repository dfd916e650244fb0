/*
 * Runs ItemsExampleConnector end to end through ConnectorLauncher against a local PushAPIServer.
 * It configures three titles and scans them, then checks the pushed count, a fetch by URI, the
 * rejection of an unknown URI and the documents the server stored.
 */
package com.dalvaza.papi.enovia.commons.connector.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalvaza.cloudview.papiserver.ConnectorStore;
import com.dalvaza.cloudview.papiserver.PushAPIServer;
import com.dalvaza.connectors.server.ConnectorLauncher;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class ItemsExampleConnectorTest {
    @Test
    public void itemsMadeByTheProducerReachThePushApiServer() throws Exception {
        System.setProperty("connectors.buid.dir", "target/example-build");
        // Port 0 asks for a free port, read back with getPort; the server accepts the connector
        // named items, the name set below.
        PushAPIServer server = new PushAPIServer(0, Arrays.asList("items"), null).start();
        try {
            Map<String, String> s = new LinkedHashMap<String, String>();
            s.put("connector", ItemsExampleConnector.class.getName());
            s.put("name", "items");
            s.put("papi.host", "127.0.0.1");
            s.put("papi.port", String.valueOf(server.getPort()));
            s.put("papi.version", "4");
            // The indexed keys fill the Titles array in order, so item-1 is first, item-2 second
            // and item-3 third.
            s.put("config.Titles.0", "first");
            s.put("config.Titles.1", "second");
            s.put("config.Titles.2", "third");
            try (ConnectorLauncher launcher = new ConnectorLauncher(s, System.out)) {
                assertEquals(3, launcher.scan(null).previousScan.pushedObjects);
                assertEquals("second", launcher.fetch("item-2").getMetaContainer().getMetaValues("title").get(0).getValue());
                try {
                    // item-9 is past the three titles, so fetch returns null for it, and the test
                    // expects the launcher to throw IllegalArgumentException with the message
                    // below.
                    launcher.fetch("item-9");
                    fail("fetched an unknown uri");
                } catch (IllegalArgumentException e) {
                    assertEquals("No document found for uri 'item-9'", e.getMessage());
                }
            }
            ConnectorStore store = server.connector("items");
            // The test expects the documents in the order the producer added them.
            assertEquals(Arrays.asList("item-1", "item-2", "item-3"), Arrays.asList(store.documents.keySet().toArray()));
            ConnectorStore.StoredDocument second = store.documents.get("item-2");
            assertEquals("second", second.getMeta("title"));
            // The first part holds the title's UTF-8 bytes, as item writes them.
            assertEquals("second", new String(second.parts.values().iterator().next(), StandardCharsets.UTF_8));
        } finally {
            server.stop();
        }
    }
}
