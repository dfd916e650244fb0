/*
 * Tests the Push API filters of this package. Most tests run a sample CSV connector through
 * ConnectorLauncher with filters set under config.PushAPIFilters, then inspect what the local
 * PushAPIServer stored for connector c1. A fresh server is started before each test and stopped
 * after it. Other tests call a filter directly on a FakePushAPI, or through PushAPIFilters, to
 * check cases a scan cannot reach.
 */
package com.dalvaza.papi.enovia.commons.papi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvaza.cloudview.papiserver.ConnectorStore;
import com.dalvaza.cloudview.papiserver.PushAPIServer;
import com.dalvaza.connectors.server.ConnectorLauncher;
import com.dalvaza.papi.framework.connectors.PushAPIFilter;
import com.dalvaza.papi.framework.connectors.PushAPIFilterConfig;
import com.dalvaza.papi.framework.connectors.PushAPIFilters;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.PushAPIFactory;
import com.dalvaza.papi.helper.PushAPIVersion;
import com.dalvaza.papi.helper.pipe.fake.FakePushAPI;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.io.File;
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
import org.slf4j.LoggerFactory;

/** Each filter in a CSV connector's scan through the launcher into the Push API server stand-in. */
public class PapiFiltersTest {
    /**
     * Package prefix for the filter class names given as ComponentClassName.
     */
    private static final String PAPI = "com.dalvaza.papi.enovia.commons.papi.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PushAPIServer server;

    @Before
    public void start() throws Exception {
        // Port 0 picks a free port, and only connector c1 is accepted.
        server = new PushAPIServer(0, Arrays.asList("c1"), null).start();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Scans rows "type;number" (metas op:vplm:type and number) with the filter keys (after config.PushAPIFilters.). */
    private ConnectorStore scan(String rows, String... filterKeys) throws Exception {
        // A new folder on each call, so each scan reads only its own rows.csv.
        File dir = tmp.newFolder();
        Files.write(new File(dir, "rows.csv").toPath(), rows.getBytes(StandardCharsets.UTF_8));
        Map<String, String> s = new LinkedHashMap<String, String>();
        s.put("connector", "com.dalvaza.papi.framework.connectors.event.impl.sample.SampleCSVConnector");
        s.put("name", "c1");
        s.put("papi.host", "127.0.0.1");
        s.put("papi.port", String.valueOf(server.getPort()));
        s.put("papi.version", "4");
        s.put("config.StorageDir", dir.getPath());
        // Column 0 maps to op:vplm:type and column 1 to number; the tests find each row's document
        // at /rows.csv/ followed by its line number, counted from 1.
        s.put("config.Mappings.0.Index", "0");
        s.put("config.Mappings.0.MetaName", "op:vplm:type");
        s.put("config.Mappings.1.Index", "1");
        s.put("config.Mappings.1.MetaName", "number");
        // filterKeys alternate between key and value, so an odd count makes filterKeys[i + 1]
        // throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < filterKeys.length; i += 2) {
            s.put("config.PushAPIFilters." + filterKeys[i], filterKeys[i + 1]);
        }
        // try-with-resources closes the launcher even when the scan throws.
        try (ConnectorLauncher launcher = new ConnectorLauncher(s, System.out)) {
            launcher.scan(null);
        }
        return server.connector("c1");
    }

    @Test
    public void metaAnalyserFillsEmptyMetaValues() throws Exception {
        ConnectorStore store = scan("t;;x\nt;2\n", "0.ComponentClassName", PAPI + "MetaAnalyser", "0.ValueIfEmpty", "none");
        assertEquals("none", store.documents.get("/rows.csv/1").getMeta("number"));
        assertEquals("2", store.documents.get("/rows.csv/2").getMeta("number"));
    }

    @Test
    public void vpmV6FamilySetterSetsFamilyAndSecurity() throws Exception {
        // Only type VPLMtyp/PLMProductDS gets opfamily enoviav6; the other row gets no opfamily
        // but still receives security Everybody.
        ConnectorStore store = scan("VPLMtyp/PLMProductDS;1\nOther;2\n", "0.ComponentClassName", PAPI + "VPMV6FamilySetter");
        assertEquals("enoviav6", store.documents.get("/rows.csv/1").getMeta("opfamily"));
        assertNull(store.documents.get("/rows.csv/2").getMeta("opfamily"));
        assertEquals("Everybody", store.documents.get("/rows.csv/2").getMeta("security"));
        // Called directly, a document that already has a security value keeps that single value,
        // and no Everybody is added.
        Document secured = new Document("/d/1", "1");
        secured.addMeta("security", "group:engineering");
        new VPMV6FamilySetter(new FakePushAPI(), new VPMV6FamilySetterConfig()).addDocument(secured);
        assertEquals(1, secured.getMetaContainer().getMetaValues("security").size());
        assertEquals("group:engineering", secured.getMetaContainer().getMetaValues("security").get(0).getValue());
    }

    @Test
    public void singleToMultiThreadPushesTheDocumentsThenTheCheckpoint() throws Exception {
        StringBuilder rows = new StringBuilder();
        // 300 rows fill the buffer of 100 three times, spread over two output threads.
        for (int i = 1; i <= 300; i++) rows.append("t;").append(i).append('\n');
        // the scan's session ends once every queued document and the checkpoint were passed on
        ConnectorStore store = scan(rows.toString(), "0.ComponentClassName", PAPI + "SingleToMultiThreadPushAPI",
            "0.OutputThreadCount", "2", "0.DocumentBufferSize", "100", "1.ComponentClassName", PAPI + "MetaAnalyser");
        assertEquals(299, store.documents.size()); // the sample connector refuses line 31
        // Exactly one checkpoint reaches the server.
        assertEquals(1, store.checkpoints.size());
    }

    @Test
    public void singleToMultiThreadGoesOnAfterAnEmptyListAndAPrefixClear() throws Exception {
        // Drives the filter directly on a FakePushAPI, with one output thread and single calls
        // switched off.
        FakePushAPI fake = new FakePushAPI();
        SingleToMultiThreadPushAPIConfig config = new SingleToMultiThreadPushAPIConfig();
        config.setOutputThreadCount(1);
        config.setUseSingleCalls(false);
        SingleToMultiThreadPushAPI papi = new SingleToMultiThreadPushAPI(fake, config);
        try {
            // A checkpoint cleared through its prefix scan. reads back as empty; the empty
            // document list must not stop the later list from arriving by the time sync returns.
            papi.setCheckpoint("1", "scan.a", false);
            papi.clearCheckpoints("scan.");
            papi.addDocumentList(new Document[0]);
            papi.addDocumentList(new Document[] { new Document("/d/1", "1") });
            papi.sync();
            assertEquals("", fake.getCheckpoint("scan.a"));
            assertTrue(fake.getDocumentStatus("/d/1").isExist());
        } finally {
            // close runs even when an assertion fails.
            papi.close();
        }
    }

    @Test
    public void repRefDumperWritesOneFilePerRepReference() throws Exception {
        File dump = tmp.newFolder("dump");
        RepRefDumperConfig config = new RepRefDumperConfig();
        config.setDumpDir(dump.getPath());
        // Wraps an HTTP Push API to the test server with RepRefDumper as the only filter.
        PushAPIFilters filters = new PushAPIFilters(PushAPIFactory.createHttp(PushAPIVersion.PAPI_V4, "127.0.0.1",
            String.valueOf(server.getPort()), "c1", null, null, null), new PushAPIFilterConfig[] { config }, PushAPIFilter.class);
        Document rep = new Document("/rep/1", "1");
        // The proxy gives this document the type v6_rep_reference, while the second document has
        // no type.
        com.dalvaza.papi.enovia.commons.papi.consobox.ConsolidationHelper.newProxy().setType(rep, "v6_rep_reference");
        rep.addMeta("op:vplm:id", "R1");
        filters.addDocumentList(new Document[] { rep, new Document("/other/2", "1") });
        filters.release();
        // The test derives the file path itself: the name is the SHA-256 hex of the URI plus .xml,
        // and the subfolder is abs(name.hashCode()) % 1024, a number from 0 to 1023.
        String name = org.apache.commons.codec.digest.DigestUtils.sha256Hex("/rep/1") + ".xml";
        File written = new File(new File(dump, String.valueOf(Math.abs(name.hashCode()) % 1024)), name);
        assertTrue(new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8).contains("<id>R1</id>"));
        // The dump holds a single subfolder, so the untyped document wrote nothing, and both
        // documents still reach the server.
        assertEquals(1, dump.listFiles().length);
        assertEquals(2, server.connector("c1").documents.size());
    }

    @Test
    public void vpmV6FilterKeepsTheListedUris() throws Exception {
        // Uris2Keep is a comma-separated list, so /rows.csv/2 is dropped.
        ConnectorStore store = scan("a;1\nb;2\nc;3\n", "0.ComponentClassName", PAPI + "VPMV6Filter", "0.Uris2Keep", "/rows.csv/1,/rows.csv/3");
        assertEquals("[/rows.csv/1, /rows.csv/3]", store.documents.keySet().toString());
    }

    @Test
    public void partDumpLogsEachPart() throws Exception {
        // Captures PartDump's log events in memory; the cast of the logger requires Logback as the
        // SLF4J backend.
        ListAppender<ILoggingEvent> log = new ListAppender<ILoggingEvent>();
        log.start();
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(PartDump.class)).addAppender(log);
        // MyPushAPIFilter runs first and adds a second document, /rows.csv/1/number, with an HTML
        // master part; PartDump logs exactly one part.
        ConnectorStore store = scan("a;1\n", "0.ComponentClassName",
            "com.dalvaza.papi.framework.connectors.papiplugins.sample.sample3.MyPushAPIFilter", "0.Metas", "number",
            "1.ComponentClassName", PAPI + "PartDump");
        assertEquals(2, store.documents.size());
        assertEquals(1, log.list.size());
        assertTrue(log.list.get(0).getFormattedMessage(),
            log.list.get(0).getFormattedMessage().startsWith("[/rows.csv/1/number] Part name='master', fileName='/rows.csv/1/number.html', size="));
    }
}
