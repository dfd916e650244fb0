/*
 * Runs against a news server expected on HOST and PORT, which the test does not start itself. The
 * settings list FakePushAPI and Recorder as pipes, and Recorder keeps each added document in a
 * static list before passing it on. One test scans everything and checks uris, metas and per-group
 * checkpoints. It then posts a new article with Commons Net and expects the next scan to push only
 * that article. The other test points at port 1 and expects both the connectivity check and the
 * scan to fail.
 */
package com.dalvaza.papi.connectors.nntp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvaza.connectors.server.ConnectorLauncher;
import com.dalvaza.nntp.NNTPException;
import com.dalvaza.papi.framework.connectors.introspection.CheckConnectivity;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.pipe.PipedPushAPI;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.nntp.NNTPClient;
import org.apache.commons.net.nntp.NewsgroupInfo;
import org.junit.Test;

/**
 * Scans the news server that .ci/nntp.sh starts (127.0.0.1:119, or -Dnntp.host/-Dnntp.port) with
 * the articles of src/test/resources/nntp, through the launcher into the in-memory Push API.
 */
public class NNTPConnectorScanTest {

    /**
     * System properties override the default host and port.
     */
    static final String HOST = System.getProperty("nntp.host", "127.0.0.1");
    static final int PORT = Integer.getInteger("nntp.port", 119);

    /** A pipe that records the documents it hands on. */
    public static class Recorder extends PipedPushAPI {
        /**
         * Static, so all Recorder instances share it and each test must clear it before scanning.
         */
        static final List<Document> added = new ArrayList<Document>();
        public Recorder(PushAPI parent) { super(parent); }
        /**
         * Pipe factory: wraps the given parent and ignores keys and values.
         */
        public static PushAPI createPushAPIPlugin(PushAPI papi, String[] keys, String[] values) { return new Recorder(papi); }
        @Override
        public void addDocument(Document document) throws PushAPIException {
            // Recorded before being handed on, so the document is kept even if the parent throws.
            added.add(document);
            super.addDocument(document);
        }
    }

    private static Map<String, String> settings(int port) {
        Map<String, String> s = new LinkedHashMap<String, String>();
        s.put("connector", NNTPConnector.class.getName());
        s.put("name", "news");
        s.put("pipe.0", "com.dalvaza.papi.helper.pipe.fake.FakePushAPI");
        s.put("pipe.1", Recorder.class.getName());
        s.put("config.Host", HOST);
        s.put("config.Port", Integer.toString(port));
        // Only groups matching test.* are scanned.
        s.put("config.Mask", "test.*");
        s.put("config.FetchAll", "true");
        return s;
    }

    private static NNTPClient reader() throws Exception {
        NNTPClient client = new NNTPClient();
        client.connect(HOST, PORT);
        // Switches the session to reader commands, used for listing groups and posting.
        client.sendCommand("MODE READER");
        return client;
    }

    private static String meta(Document doc, String name) {
        // The list form of the values, e.g. "[value]", used for substring asserts.
        return doc.getMetaContainer().getMetaValues(name).toString();
    }

    @Test
    public void scansEveryArticleOnceThenOnlyTheNewOne() throws Exception {
        // Drops documents left over from an earlier test.
        Recorder.added.clear();
        try (ConnectorLauncher launcher = new ConnectorLauncher(settings(PORT), System.out)) {
            // A null mode gives the connector's default scan.
            launcher.scan(null);
            Map<String, Document> byUri = new LinkedHashMap<String, Document>();
            // Keying by uri collapses repeats, so equal sizes mean no uri was pushed twice.
            for (Document doc : Recorder.added)
                byUri.put(doc.getUri(), doc);
            assertEquals("a cross-post is pushed once", byUri.size(), Recorder.added.size());
            assertTrue(byUri.keySet().toString(), byUri.keySet().containsAll(Arrays.asList(
                "news:alpha-1@nntp.test", "news:alpha-2@nntp.test", "news:beta-1@nntp.test", "news:cross-1@nntp.test")));
            // local-1 must not be among the pushed documents.
            assertFalse(byUri.containsKey("news:local-1@nntp.test"));

            Document reply = byUri.get("news:alpha-2@nntp.test");
            assertTrue(meta(reply, "subject"), meta(reply, "subject").contains("Re: Release notes for the alpha build"));
            assertTrue(meta(reply, "threadId"), meta(reply, "threadId").contains("alpha-1@nntp.test"));
            assertTrue(meta(byUri.get("news:beta-1@nntp.test"), "subject").contains("Caf\u00e9 menu"));
            // The cross-post is pushed once but carries both of its groups as group metas.
            assertEquals(2, byUri.get("news:cross-1@nntp.test").getMetaContainer().getMetaValues("group").size());

            // one checkpoint per group: the number of its last article
            NNTPClient client = reader();
            PushAPI papi = launcher.buildPushAPI();
            // For each group the server lists under test.*, the checkpoint named after the group
            // holds its last article number, e.g. "3" for a group ending at article 3.
            for (NewsgroupInfo group : client.listNewsgroups("test.*"))
                assertEquals(group.getNewsgroup(), Long.toString(group.getLastArticleLong()), papi.getCheckpoint(group.getNewsgroup()));

            // The time in milliseconds makes the Message-ID unique per run.
            String id = "scan-" + System.currentTimeMillis() + "@nntp.test";
            Writer w = client.postArticle();
            w.write("From: Test <test@nntp.test>\r\nNewsgroups: test.beta\r\nSubject: posted by the scan test\r\n"
                + "Message-ID: <" + id + ">\r\n\r\nOne more.\r\n");
            w.close();
            // Only an accepted post counts; the server's reply is shown on failure.
            assertTrue(client.getReplyString(), client.completePendingCommand());
            client.disconnect();

            Recorder.added.clear();
            // Second scan on the same launcher: only the article just posted to test.beta is
            // expected.
            launcher.scan(null);
            assertEquals(1, Recorder.added.size());
            assertEquals("news:" + id, Recorder.added.get(0).getUri());
        }
    }

    @Test
    public void anUnreachableServerFailsTheScanAndTheConnectivityCheck() throws Exception {
        // Nothing is expected to listen on port 1.
        try (ConnectorLauncher launcher = new ConnectorLauncher(settings(1), System.out)) {
            CheckConnectivity.Answer answer = (CheckConnectivity.Answer) launcher.introspect(CheckConnectivity.class.getName(),
                new LinkedHashMap<String, String>());
            assertFalse(answer.isOk());
            // The check reports the failure in its answer rather than throwing.
            assertTrue(answer.getErrors()[0], answer.getErrors()[0].startsWith("could not connect: "));
            // The scan must throw; reaching fail means it returned normally.
            launcher.scan(null);
            fail("scanned a server that is not there");
        } catch (NNTPException e) {
            // The message names the host and port that were tried; the AssertionError from fail is
            // not caught here.
            assertTrue(e.getMessage(), e.getMessage().contains(HOST + ":1"));
        }
    }
}
