/*
 * Drives the V2 HTTP Push API client against a PushAPIServer with the single connector c1 on a
 * free loopback port, started and stopped around each test. Clients come from
 * PushAPIFactory.createHttp or are built as HttpPushAPI directly. The tests check both the
 * client's answers and the documents the server stored: pushes, statuses, checkpoints,
 * enumeration, deletion under a root path, a failure while reading checkpoints, and refused names.
 */
package com.dalvaza.papi.helper.http.V2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvaza.cloudview.papiserver.PushAPIServer;
import com.dalvaza.papi.helper.CheckpointInfo;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.EnumerationMode;
import com.dalvaza.papi.helper.InvalidCommandErrorException;
import com.dalvaza.papi.helper.InvalidConnectorNameException;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIFactory;
import com.dalvaza.papi.helper.PushAPIVersion;
import com.dalvaza.papi.helper.SyncedEntry;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class V2ServerTest {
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
    public void pushReadCheckpointEnumerateDelete() throws Exception {
        PushAPI papi = PushAPIFactory.createHttp(PushAPIVersion.PAPI_V2, "127.0.0.1", port, "c1", null, null, null);
        Document a = new Document("/root/a.txt", "1");
        // The ampersand must come through encoding and decoding unchanged.
        a.addMeta("title", "A & B");
        a.addPart(new Part("master", "hello".getBytes(StandardCharsets.UTF_8)));
        // Three documents in one call: two under /root, the third outside it, to test enumeration
        // and deletion.
        papi.addDocumentList(new Document[] {a, new Document("/root/sub/b.txt", "2"), new Document("/other/c.txt", "3")});

        assertEquals("A & B", server.connector("c1").documents.get("/root/a.txt").getMeta("title"));
        assertEquals("hello", new String(server.connector("c1").documents.get("/root/a.txt").parts.get("master"), StandardCharsets.UTF_8));
        assertTrue(papi.getDocumentStatus("/root/a.txt").isExist());
        assertEquals("1", papi.getDocumentStatus("/root/a.txt").getStamp());
        // Statuses come back in request order, so index 1 answers for /none.
        assertFalse(papi.getDocumentStatusList(new String[] {"/root/a.txt", "/none"})[1].isExist());

        // The value comes first and the checkpoint name second.
        papi.setCheckpoint("42", "cp");
        assertEquals("42", papi.getCheckpoint("cp"));
        List<String> names = new ArrayList<String>();
        for (CheckpointInfo c : papi.enumerateCheckpointInfo()) names.add(c.getName() + "=" + c.getValue());
        assertEquals(Arrays.asList("cp=42"), names);

        List<String> uris = new ArrayList<String>();
        // A recursive enumeration from /root reaches sub/b.txt and leaves out /other/c.txt.
        for (SyncedEntry e : papi.enumerateSyncedEntries("/root", EnumerationMode.RECURSIVE_DOCUMENTS)) uris.add(e.getUri());
        assertEquals(Arrays.asList("/root/a.txt", "/root/sub/b.txt"), uris);

        ((HttpPushAPI) papi).commit();
        // Deletes everything under /root after the commit, leaving /other/c.txt.
        papi.deleteDocumentRootPath("/root");
        assertFalse(papi.getDocumentStatus("/root/sub/b.txt").isExist());
        assertTrue(papi.getDocumentStatus("/other/c.txt").isExist());
    }

    @Test
    public void aRootPathWithAQuoteDeletesOnlyUnderItself() throws Exception {
        PushAPI papi = PushAPIFactory.createHttp(PushAPIVersion.PAPI_V2, "127.0.0.1", port, "c1", null, null, null);
        // /a"b and /a share the prefix /a, so deleting under /a"b must not reach /a/y.txt.
        papi.addDocumentList(new Document[] {new Document("/a\"b/x.txt", "1"), new Document("/a/y.txt", "2")});
        papi.deleteDocumentRootPath("/a\"b");
        assertFalse(papi.getDocumentStatus("/a\"b/x.txt").isExist());
        assertTrue(papi.getDocumentStatus("/a/y.txt").isExist());
    }

    @Test
    public void aCheckpointReadThatFailsIsThrownNotTakenAsTheEnd() throws Exception {
        PushAPI papi = PushAPIFactory.createHttp(PushAPIVersion.PAPI_V2, "127.0.0.1", port, "c1", null, null, null);
        papi.setCheckpoint("1", "a");
        papi.setCheckpoint("2", "b");
        // One checkpoint is read before the server stops. hasNext must then throw a
        // RuntimeException, not return false as if the list had ended.
        Iterator<CheckpointInfo> it = papi.enumerateCheckpointInfo().iterator();
        it.next();
        server.stop();
        try {
            it.hasNext();
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void wrongConnectorAndUnknownCommandAreRefused() throws Exception {
        try {
            // A connector name the server does not have is refused on the first call, with
            // InvalidConnectorNameException.
            PushAPIFactory.createHttp(PushAPIVersion.PAPI_V2, "127.0.0.1", port, "nope", null, null, null).getDocumentStatus("/a");
            fail();
        } catch (InvalidConnectorNameException expected) {
        }
        try {
            // An unknown command name sent through process must raise
            // InvalidCommandErrorException.
            new HttpPushAPI("127.0.0.1", port, "c1", null, null, null).process(HttpPushAPI.METHOD_GET, "no_such_command", new HTTPCommandParameterContainer());
            fail();
        } catch (InvalidCommandErrorException expected) {
        }
    }
}
