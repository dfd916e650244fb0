/*
 * Checks the replay client, which streams its commands to the in-process PushAPIServer, by calling
 * it and then reading the server's connector store directly after close(). A new server with
 * connector c1 is started before each test and stopped after it. The tests assert that the
 * streamed adds, meta update, checkpoint and root-path delete are applied, that a stream for an
 * unknown connector changes nothing in c1, and how the connector name is escaped in the client
 * URL.
 */
package com.dalvaza.papi.helper.http.replay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvaza.cloudview.papiserver.ConnectorStore;
import com.dalvaza.cloudview.papiserver.PushAPIServer;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PushAPIFactory;
import com.dalvaza.papi.helper.PushAPIVersion;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ReplayServerTest {
    private PushAPIServer server;
    private String port;

    @Before
    public void start() throws Exception {
        server = new PushAPIServer(0, Arrays.asList("c1"), null).start();
        port = String.valueOf(server.getPort());
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void streamedCommandsAreApplied() throws Exception {
        // Asks the factory for a PAPI_REPLAY client, passing empty strings for the last three
        // arguments.
        HttpPushAPI papi = (HttpPushAPI) PushAPIFactory.createHttp(PushAPIVersion.PAPI_REPLAY, "127.0.0.1", port, "c1", "", "", "");
        Document a = new Document("/root/a.txt", "1");
        a.addMeta("title", "A");
        a.addPart(new Part("master", "hello".getBytes(StandardCharsets.UTF_8)));
        papi.addDocumentList(new Document[] {a, new Document("/root/sub/b.txt", "2"), new Document("/other/c.txt", "3")});
        MetaContainer metas = new MetaContainer();
        metas.addMeta("title", "C");
        // Replaces both the stamp (3 becomes 4) and the title meta of c.txt; the assertions below
        // expect the new values.
        papi.updateDocumentMetas("/other/c.txt", "4", metas);
        papi.setCheckpoint("42", "cp", false);
        papi.deleteDocumentRootPath("/root", true, false);
        papi.getDocumentStatus("/other/c.txt");
        // The store is read only after close, so all the commands above must have been applied by
        // the time close returns.
        papi.close();

        ConnectorStore store = server.connector("c1");
        // Removing /root takes a.txt and sub/b.txt, which leaves /other/c.txt as the only key.
        assertEquals(Arrays.asList("/other/c.txt"), Arrays.asList(store.documents.keySet().toArray()));
        assertEquals("4", store.documents.get("/other/c.txt").stamp);
        assertEquals("C", store.documents.get("/other/c.txt").getMeta("title"));
        assertEquals("42", store.getCheckpoint("cp")[0]);
    }

    @Test
    public void aStreamForAnUnknownConnectorIsNotApplied() throws Exception {
        HttpPushAPI papi = (HttpPushAPI) PushAPIFactory.createHttp(PushAPIVersion.PAPI_REPLAY, "127.0.0.1", port, "nope", "", "", "");
        papi.addDocument(new Document("/a.txt", "1"));
        papi.close();
        // Connector "nope" does not exist, so c1 must still hold no documents.
        assertTrue(server.connector("c1").documents.isEmpty());
    }

    @Test
    public void anEncodedConnectorNameIsNotEncodedTwice() throws Exception {
        HttpPushAPI papi = (HttpPushAPI) PushAPIFactory.createHttp(PushAPIVersion.PAPI_REPLAY, "127.0.0.1", port, "a/b", "", "", "");
        // "a/b" must appear once escaped as a%2Fb; the URL is the failure message so a double
        // escape can be seen.
        assertTrue(papi.getUrl(), papi.getUrl().endsWith("/replay/1.0/connectors/a%2Fb"));
    }
}
