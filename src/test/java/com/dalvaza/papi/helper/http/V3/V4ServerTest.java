/*
 * Runs the HTTP Push API clients against an in-process PushAPIServer that serves connectors c1 and
 * c2, and checks results both through the client calls and by reading the server's connector
 * stores directly. start() builds a new server before each test and stop() shuts it down after, so
 * no documents or checkpoints carry over from one test to the next. The tests cover a full push,
 * status, delete, checkpoint and enumeration cycle on one connector; the multi-connector client
 * sending to a connector other than its session's; refusal of an unknown connector or command; and
 * an NDocEncoder byte equivalence.
 */
package com.dalvaza.papi.helper.http.V3;

import static org.junit.Assert.assertArrayEquals;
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
import com.dalvaza.papi.helper.Protocol;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIFactory;
import com.dalvaza.papi.helper.PushAPISession;
import com.dalvaza.papi.helper.PushAPIVersion;
import com.dalvaza.papi.helper.SyncedEntry;
import com.dalvaza.papi.helper.utils.NDocEncoder;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class V4ServerTest {
    private PushAPIServer server;
    private String port;

    @Before
    public void start() throws Exception {
        // The port is not fixed: the server's bound port is read back with getPort and kept as a
        // String, the form the client constructors take.
        server = new PushAPIServer(0, Arrays.asList("c1", "c2"), null).start();
        port = String.valueOf(server.getPort());
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Turns entries into comparable strings, "F uri" for a folder and "D uri stamp" for a
     * document, so one list comparison checks order, kind and stamp together; a document /root/a
     * b.txt with stamp "1\n2" gives "D /root/a b.txt 1\n2".
     */
    private static List<String> entries(Iterable<SyncedEntry> it) {
        List<String> result = new ArrayList<String>();
        for (SyncedEntry e : it) result.add((e.isFolder() ? "F " : "D ") + e.getUri() + (e.isFolder() ? "" : " " + e.getStamp()));
        return result;
    }

    @Test
    public void pushReadCheckpointEnumerateDelete() throws Exception {
        PushAPI papi = PushAPIFactory.createHttp(PushAPIVersion.PAPI_V4, "127.0.0.1", port, "c1", null, null, null);
        PushAPISession session = new PushAPISession(papi);
        // The uri holds a space, the stamp a newline and the meta name a colon, so the round trip
        // checks that these characters reach the server unchanged.
        Document a = new Document("/root/a b.txt", "1\n2");
        a.addMeta("ti:tle", "A");
        a.addPart(new Part("master", "hello".getBytes(StandardCharsets.UTF_8)));
        papi.addDocumentList(new Document[] {a, new Document("/root/sub/b.txt", "2"), new Document("/other/c.txt", "3")});
        assertEquals("A", server.connector("c1").documents.get("/root/a b.txt").getMeta("ti:tle"));

        assertTrue(papi.getDocumentStatus("/root/a b.txt").isExist());
        assertEquals("1\n2", papi.getDocumentStatus("/root/a b.txt").getStamp());
        // A uri with no document still gets its own slot in the result, at its request position,
        // with isExist false.
        assertFalse(papi.getDocumentStatusList(new String[] {"/root/a b.txt", "/none"})[1].isExist());

        // The results follow the order of the requested uris, so dids[0] belongs to /other/c.txt;
        // its did is narrowed to int because the delete call takes int arrays.
        Document.DidAndSlice[] dids = papi.getDocumentDidsAndSlices(new String[] {"/other/c.txt", "/root/a b.txt"});
        papi.deleteDocumentList(new int[] {(int) dids[0].getDid()}, new int[] {dids[0].getSlice()});
        assertFalse(papi.getDocumentStatus("/other/c.txt").isExist());

        // The serial returned here is what areDocumentsSearchable is asked about once the indexing
        // job has been triggered.
        BigInteger serial = papi.setCheckpoint("42", "cp", false);
        papi.triggerIndexingJob();
        assertTrue(papi.areDocumentsSearchable(serial));
        assertEquals("42", papi.getCheckpoint("cp"));
        List<String> checkpoints = new ArrayList<String>();
        for (CheckpointInfo c : papi.enumerateCheckpointInfo()) checkpoints.add(c.getName() + "=" + c.getValue());
        assertEquals(Arrays.asList("cp=42"), checkpoints);
        papi.setCheckpoint("7", "keep", false);
        // Per the assertions below, "c" clears cp but leaves keep, and a cleared checkpoint reads
        // back as "".
        papi.clearCheckpoints("c");
        assertEquals("", papi.getCheckpoint("cp"));
        assertEquals("7", papi.getCheckpoint("keep"));

        // Non-recursive listing of /root gives its direct document and the sub folder (with no
        // stamp), not sub/b.txt; the recursive count of 2 includes sub/b.txt.
        assertEquals(Arrays.asList("D /root/a b.txt 1\n2", "F /root/sub"), entries(papi.enumerateSyncedEntries("/root", EnumerationMode.NOT_RECURSIVE_ALL)));
        assertEquals(2, papi.countSyncedEntries("/root", EnumerationMode.RECURSIVE_DOCUMENTS));

        papi.deleteDocumentsWithPrefix("/root/sub/");
        assertFalse(papi.getDocumentStatus("/root/sub/b.txt").isExist());
        assertTrue(papi.getDocumentStatus("/root/a b.txt").isExist());

        // /other/c.txt was already deleted by did, so after removing /root nothing is left to
        // enumerate from the top.
        papi.deleteDocumentRootPath("/root", true);
        assertEquals(Arrays.asList(), entries(papi.enumerateSyncedEntries("", EnumerationMode.RECURSIVE_DOCUMENTS)));
        session.close();
    }

    @Test
    public void multiConnectorClientSendsMetasAsNDoc() throws Exception {
        // This client is not bound to one connector: every call names its own, so the session is
        // opened on c1 while documents go to c2.
        MultiConnectorHttpPushAPI papi = new MultiConnectorHttpPushAPI(Protocol.HTTP, "127.0.0.1", port, null, null, null);
        papi.startPushSession("c1");
        Document d = new Document("/x/d.txt", "7");
        d.addMeta("title", "T");
        papi.addDocumentList("c2", new Document[] {d});
        // The server is expected to hold the metas as a part named "metas" whose bytes equal
        // NDocEncoder's encoding of the same meta container.
        assertArrayEquals(NDocEncoder.getNDocPartFromMetas(d.getMetaContainer()).getContentStreamSafe().getContentInputStream().getStreamReference().readAllBytes(),
                server.connector("c2").documents.get("/x/d.txt").parts.get("metas"));
        assertEquals("7", papi.getDocumentStatus("c2", "/x/d.txt").getStamp());
        // The same uri under c1 must not exist, so the connectors' stores stay separate.
        assertFalse(papi.getDocumentStatus("c1", "/x/d.txt").isExist());
        papi.setCheckpoint("c2", "v", "cp", true);
        assertTrue(papi.getCheckpoint("c2", "cp", true).isSynced());
        assertArrayEquals(new String[] {"/x/d.txt"}, papi.suggestSyncedEntries("c2", "/x/", 5));
        assertEquals(Arrays.asList("D /x/d.txt 7"), entries(papi.enumerateSyncedEntries("c2", "/x", EnumerationMode.RECURSIVE_DOCUMENTS)));
        papi.deleteDocumentRootPath("c2", "/x", true, false);
        assertEquals(0, papi.countSyncedEntries("c2", "/x", EnumerationMode.RECURSIVE_DOCUMENTS));
    }

    @Test
    public void wrongConnectorAndUnknownCommandAreRefused() throws Exception {
        // Connector "nope" is not among those the server was started with, so ping must fail with
        // InvalidConnectorNameException.
        HttpPushAPI papi = (HttpPushAPI) PushAPIFactory.createHttp(PushAPIVersion.PAPI_V4, "127.0.0.1", port, "nope", null, null, null);
        try {
            papi.ping();
            fail();
        } catch (InvalidConnectorNameException expected) {
        }
        try {
            // HttpSender is called directly with a command name the server does not know, and the
            // error must map to InvalidCommandErrorException.
            new HttpSender().processRequest(HttpSender.HttpMethod.GET, new HttpPushAPI(Protocol.HTTP, "127.0.0.1", port, "c1", null, null, null), "no_such_command");
            fail();
        } catch (InvalidCommandErrorException expected) {
        }
    }

    @Test
    public void textAfterALanguageContextOpensATextContext() throws Exception {
        // Encoder a calls addText right after a language context, while b opens a "text" context
        // explicitly; equal bytes mean addText opened that context on its own.
        NDocEncoder a = new NDocEncoder();
        a.addText("x");
        a.newContextEx("title", NDocEncoder.LanguageId.FR);
        a.addString("t");
        a.addText("y");
        NDocEncoder b = new NDocEncoder();
        b.addText("x");
        b.newContextEx("title", NDocEncoder.LanguageId.FR);
        b.addString("t");
        b.newContext("text");
        b.addString("y");
        assertArrayEquals(b.getBytes(), a.getBytes());
    }
}
