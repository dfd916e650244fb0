/*
 * Exercises the HttpPushAPI client of this package against an in-process PushAPIServer with the
 * single connector c1, using clients that pass indexUnit=iu0 as an extra option. Each test gets a
 * new server from start(), and stop() shuts it down. The tests push and read documents, set and
 * enumerate checkpoints, list folders, delete a root path, and check how errors surface: a bad
 * connector as a PushAPIException whose cause carries the HTTP status, and an unknown command as
 * the FileNotFoundException that HttpURLConnection throws on a 404.
 */
package com.dalvaza.papi.helper.http.V4A;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvaza.cloudview.papiserver.PushAPIServer;
import com.dalvaza.papi.helper.CheckpointInfo;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.DocumentStatus;
import com.dalvaza.papi.helper.EnumerationMode;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.Protocol;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.SyncedEntry;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class V4AServerTest {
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

    /**
     * Each call builds a new client for the given connector, always with the indexUnit option set
     * to iu0.
     */
    private HttpPushAPI client(String connector) {
        return new HttpPushAPI(Protocol.HTTP, "127.0.0.1", port, connector, null, null, null, Collections.singletonMap("indexUnit", "iu0"));
    }

    @Test
    public void pushReadCheckpointEnumerateDelete() throws Exception {
        HttpPushAPI papi = client("c1");
        papi.startPushSession();
        Document a = new Document("/root/a.txt", "1");
        a.addMeta("title", "A");
        a.addPart(new Part("master", "hello".getBytes(StandardCharsets.UTF_8)));
        // /root/sub/b.txt is pushed without a stamp; the status check below expects it to exist
        // with a null stamp.
        papi.addDocumentList(new Document[] {a, new Document("/root/sub/b.txt"), new Document("/other/c.txt", "3")});
        assertEquals("hello", new String(server.connector("c1").documents.get("/root/a.txt").parts.get("master"), StandardCharsets.UTF_8));

        DocumentStatus[] statuses = papi.getDocumentStatusList(new String[] {"/root/a.txt", "/root/sub/b.txt", "/none"});
        assertEquals("1", statuses[0].getStamp());
        assertNull(statuses[1].getStamp());
        assertFalse(statuses[2].isExist());

        BigInteger serial = papi.setCheckpoint("42", "cp", true);
        assertTrue(papi.areDocumentsSearchable(serial));
        // The next serial must not count as searchable yet, so the check compares serials rather
        // than always answering true.
        assertFalse(papi.areDocumentsSearchable(serial.add(BigInteger.ONE)));
        assertEquals("42", papi.getCheckpoint("cp"));
        assertTrue(papi.getCheckpoint("cp", true).isSynced());
        List<String> checkpoints = new ArrayList<String>();
        for (CheckpointInfo c : papi.enumerateCheckpointInfo()) checkpoints.add(c.getName() + "=" + c.getValue());
        assertEquals(Arrays.asList("cp=42"), checkpoints);

        List<String> entries = new ArrayList<String>();
        // NOT_RECURSIVE_FOLDERS under /root must return only the folder /root/sub, leaving out the
        // document /root/a.txt.
        for (SyncedEntry e : papi.enumerateSyncedEntries("/root", EnumerationMode.NOT_RECURSIVE_FOLDERS)) entries.add(e.getUri() + " " + e.isFolder());
        assertEquals(Arrays.asList("/root/sub true"), entries);

        papi.deleteDocumentRootPath("/root", true);
        assertEquals(0, papi.countSyncedEntries("/root", EnumerationMode.RECURSIVE_DOCUMENTS));
        // /other/c.txt lies outside /root, so the root-path delete must leave it in place.
        assertTrue(papi.getDocumentStatus("/other/c.txt").isExist());
        papi.stopPushSession(true);
    }

    @Test
    public void wrongConnectorAndUnknownCommandAreRefused() throws Exception {
        try {
            client("nope").ping();
            fail();
        } catch (PushAPIException expected) {
            assertEquals("HTTP error code: 400", expected.getCause().getMessage());
        }
        try {
            // connect is given the raw URL of an unknown command, bypassing the client's command
            // handling, so the HTTP status reaches the caller unchanged.
            client("c1").connect(client("c1").url("noSuchCommand")).getInputStream();
            fail();
        } catch (java.io.FileNotFoundException expected) {
            // HTTP 404
        }
    }

    @Test
    public void nullDirectiveValuesAreLeftOut() throws Exception {
        HttpPushAPI papi = client("c1");
        Document d = new Document("/n.txt", "1");
        // One directive value is null; the test only asserts that the push succeeds and that the
        // document exists.
        d.setCustomDirectives("lang", Arrays.asList("en", null));
        papi.addDocumentList(new Document[] {d});
        assertTrue(papi.getDocumentStatus("/n.txt").isExist());
    }
}
