/*
 * Runs the sample Push API filters inside real scans and checks what reaches a PushAPIServer that
 * knows a single connector named c1. Most tests set up a SampleCSVConnector that reads rows.csv
 * from a fresh storage folder and maps column 0 to the meta letter, with filter keys placed under
 * config.PushAPIFilters. scan then returns the server's ConnectorStore for c1, whose documents are
 * looked up by URIs such as /rows.csv/1. loadError expects the launcher to reject a filter
 * configuration and returns the root cause. Some tests switch to the multithreaded filesystem
 * connector, or call ConnectorLauncher.run with a properties file.
 */
package com.dalvaza.papi.framework.connectors.papiplugins.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvaza.cloudview.papiserver.ConnectorStore;
import com.dalvaza.cloudview.papiserver.PushAPIServer;
import com.dalvaza.config.bean.MandatoryKeyMissingException;
import com.dalvaza.connectors.server.ConnectorLauncher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.PatternSyntaxException;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each sample filter in a CSV (sample2: filesystem) connector's scan through the launcher into the Push API server stand-in. */
public class SampleFiltersTest {
    /**
     * Package prefix of the sample filters; a class name is appended, as in SAMPLE +
     * "sample1.MyPushAPIFilter".
     */
    private static final String SAMPLE = "com.dalvaza.papi.framework.connectors.papiplugins.sample.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PushAPIServer server;

    @Before
    public void start() throws Exception {
        // Port 0 lets the server take a free port, which settings reads back through getPort; c1
        // is the only connector name it is given.
        server = new PushAPIServer(0, Arrays.asList("c1"), null).start();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The launcher's settings for rows "letter;number" and the filter keys (after config.PushAPIFilters.). */
    private Map<String, String> settings(String rows, String... filterKeys) throws Exception {
        // Each call gets a new folder, so settings built twice in one test do not share rows.csv.
        File dir = tmp.newFolder();
        Files.write(new File(dir, "rows.csv").toPath(), rows.getBytes(StandardCharsets.UTF_8));
        Map<String, String> s = new LinkedHashMap<String, String>();
        s.put("connector", "com.dalvaza.papi.framework.connectors.event.impl.sample.SampleCSVConnector");
        s.put("name", "c1");
        s.put("papi.host", "127.0.0.1");
        s.put("papi.port", String.valueOf(server.getPort()));
        s.put("papi.version", "4");
        s.put("config.StorageDir", dir.getPath());
        // Column 0 of each row becomes the meta letter; for a second column such as "1" in
        // "alpha;1", the caller adds Mappings.1.
        s.put("config.Mappings.0.Index", "0");
        s.put("config.Mappings.0.MetaName", "letter");
        // filterKeys must come in pairs, because filterKeys[i + 1] is read on each step;
        // ("0.Method", "SHA-256") becomes config.PushAPIFilters.0.Method=SHA-256.
        for (int i = 0; i < filterKeys.length; i += 2) {
            s.put("config.PushAPIFilters." + filterKeys[i], filterKeys[i + 1]);
        }
        return s;
    }

    private ConnectorStore scan(String rows, String... filterKeys) throws Exception {
        // The store is read only after the launcher has been closed, and it comes from the same
        // server for every scan in a test.
        try (ConnectorLauncher launcher = new ConnectorLauncher(settings(rows, filterKeys), System.out)) {
            launcher.scan(null);
        }
        return server.connector("c1");
    }

    private Throwable loadError(String... filterKeys) throws Exception {
        // Building the launcher must throw, so fail is reached only when the configuration loads.
        // Its AssertionError is not an Exception and escapes the catch. The cause is returned when
        // there is one, because the filter's own error may arrive wrapped.
        try (ConnectorLauncher launcher = new ConnectorLauncher(settings("a\n", filterKeys), System.out)) {
            fail("the configuration was accepted");
            return null;
        } catch (Exception e) {
            return e.getCause() != null ? e.getCause() : e;
        }
    }

    @Test
    public void sample1AddsTheConfiguredMetas() throws Exception {
        // With DeleteExistingMeta true, the mapped letter "alpha" is replaced by "omega" rather
        // than joined by it, which leaves exactly one meta.
        ConnectorStore store = scan("alpha\n", "0.ComponentClassName", SAMPLE + "sample1.MyPushAPIFilter",
            "0.MetaData.0.Key", "letter", "0.MetaData.0.Value", "omega", "0.MetaData.0.DeleteExistingMeta", "true");
        assertEquals("omega", store.documents.get("/rows.csv/1").getMeta("letter"));
        assertEquals(1, store.documents.get("/rows.csv/1").metas.size());
    }

    @Test
    public void sample2RewritesTheXmlEntriesOfOfficeParts() throws Exception {
        File dir = tmp.newFolder();
        byte[] xml = "<w:t>The cat</w:t>".getBytes(StandardCharsets.UTF_8);
        // The .docx is built by hand. word/document.xml is STORED, which requires its size and CRC
        // to be set before putNextEntry; media/cat.txt uses the default method.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, "a.docx")))) {
            ZipEntry stored = new ZipEntry("word/document.xml");
            stored.setMethod(ZipEntry.STORED);
            stored.setSize(xml.length);
            CRC32 crc = new CRC32();
            crc.update(xml);
            stored.setCrc(crc.getValue());
            out.putNextEntry(stored);
            out.write(xml);
            out.putNextEntry(new ZipEntry("media/cat.txt"));
            out.write("cat".getBytes(StandardCharsets.UTF_8));
        }
        // Find "CAT" is expected to match "cat", so matching ignores case. The StorageDir and
        // Mappings keys belong to the CSV connector and are removed once the filesystem connector
        // replaces it.
        Map<String, String> s = settings("", "0.ComponentClassName", SAMPLE + "sample2.MyPushAPIFilter",
            "0.Replace.0.Find", "CAT", "0.Replace.0.Replace", "dog");
        s.put("connector", "com.dalvaza.papi.framework.connectors.example.multithreadedFilesystem.FilesystemConnector");
        s.put("config.FilesystemRootPaths.0.RootKey", dir.getPath());
        s.keySet().removeIf(k -> k.startsWith("config.StorageDir") || k.startsWith("config.Mappings"));
        try (ConnectorLauncher launcher = new ConnectorLauncher(s, System.out)) {
            launcher.scan(null);
        }

        Map<String, String> entries = new LinkedHashMap<String, String>();
        // lastEntry takes the document with the greatest URI, and the master part holds the pushed
        // zip bytes.
        byte[] part = server.connector("c1").documents.lastEntry().getValue().parts.get("master");
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(part))) {
            // IOUtils.toString reads the ZipInputStream only to the end of the current entry, so
            // each entry is stored under its own name.
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                entries.put(e.getName(), IOUtils.toString(in, StandardCharsets.UTF_8));
            }
        }
        // Only the XML entry is rewritten: media/cat.txt keeps "cat", and the filter adds a
        // README.TXT entry starting with "Hello!".
        assertEquals("<w:t>The dog</w:t>", entries.get("word/document.xml"));
        assertEquals("cat", entries.get("media/cat.txt"));
        assertTrue(entries.get("README.TXT").startsWith("Hello!"));
        // An unbalanced "(" in Find must fail when the filter loads, with PatternSyntaxException
        // as the cause, which shows that Find is a regular expression.
        Throwable e = loadError("0.ComponentClassName", SAMPLE + "sample2.MyPushAPIFilter", "0.Replace.0.Find", "(");
        assertTrue(String.valueOf(e), e instanceof PatternSyntaxException);
    }

    @Test
    public void sample3PushesAMasterAndOneSubDocumentPerMeta() throws Exception {
        // "Letter" matches the meta letter regardless of case and yields the sub-document
        // /rows.csv/1/letter, while "none" is absent from the row and yields nothing. That makes
        // two documents: the master and one sub-document.
        ConnectorStore store = scan("alpha\n", "0.ComponentClassName", SAMPLE + "sample3.MyPushAPIFilter", "0.Metas", "Letter,none");
        assertEquals("true", store.documents.get("/rows.csv/1").getMeta("isMaster"));
        ConnectorStore.StoredDocument sub = store.documents.get("/rows.csv/1/letter");
        assertEquals("true", sub.getMeta("isSlave"));
        // The sub-document's master part is expected to show the meta value in bold.
        assertTrue(new String(sub.parts.get("master"), StandardCharsets.UTF_8).contains("<b>alpha</b>"));
        assertEquals(2, store.documents.size());

        // fetch through the filter (and 002's PartDump, which forwards lists) prints the document asked for and its part
        File dir = tmp.newFolder();
        Files.write(new File(dir, "a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        File conf = tmp.newFile();
        // The second half writes a properties file that chains sample3 (on file_size) and
        // PartDump, then runs the command-line entry point with "fetch" on a.txt.
        Files.write(conf.toPath(), ("connector=com.dalvaza.papi.framework.connectors.example.multithreadedFilesystem.FilesystemConnector\n"
            + "name=c1\npipe.0=com.dalvaza.papi.helper.pipe.fake.FakePushAPI\nconfig.FilesystemRootPaths.0.RootKey=" + dir + "\n"
            + "config.PushAPIFilters.0.ComponentClassName=" + SAMPLE + "sample3.MyPushAPIFilter\nconfig.PushAPIFilters.0.Metas=file_size\n"
            + "config.PushAPIFilters.1.ComponentClassName=com.dalvaza.papi.enovia.commons.papi.PartDump\n").getBytes(StandardCharsets.UTF_8));
        String uri = "/" + URLEncoder.encode(dir.getAbsolutePath(), "utf-8") + "/a.txt";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // run must return 0, and its output is captured as UTF-8 so it can be compared as text.
        assertEquals(0, ConnectorLauncher.run(new String[] { conf.getPath(), "fetch", uri }, new PrintStream(out, true, "UTF-8"), System.err));
        assertTrue(out.toString("UTF-8"), out.toString("UTF-8").startsWith("uri : " + uri + "\n"));
        // The output begins with the fetched URI and ends with the part line: master, then null,
        // then the 5 bytes of "hello".
        assertTrue(out.toString("UTF-8"), out.toString("UTF-8").endsWith("part master null 5 bytes\n"));
    }

    @Test
    public void sample4ForcesMimeAndEncodingByUriRegex() throws Exception {
        // sample3 at index 0 creates /rows.csv/1/letter first. sample4 at index 1 then matches
        // that URI with the regex "/LETTER$", so the upper-case pattern matching the lower-case
        // URI shows case is ignored.
        ConnectorStore store = scan("alpha\n", "0.ComponentClassName", SAMPLE + "sample3.MyPushAPIFilter", "0.Metas", "letter",
            "1.ComponentClassName", SAMPLE + "sample4.MyPushAPIFilter", "1.MimeRules.0.Filter", "/LETTER$",
            "1.MimeRules.0.Regexp", "true", "1.MimeRules.0.Mime", "text/plain", "1.MimeRules.0.Encoding", "iso-8859-1");
        ConnectorStore.StoredDocument sub = store.documents.get("/rows.csv/1/letter");
        // Directive values are lists, hence the bracketed form printed by String.valueOf.
        assertEquals("[text/plain]", String.valueOf(sub.directives.get("part_directive:master:mime")));
        assertEquals("[iso-8859-1]", String.valueOf(sub.directives.get("part_directive:master:encoding")));
        // A rule with an empty Mime is rejected at load time with MandatoryKeyMissingException, so
        // an empty value counts as missing.
        Throwable e = loadError("0.ComponentClassName", SAMPLE + "sample4.MyPushAPIFilter", "0.MimeRules.0.Filter", "pdf", "0.MimeRules.0.Mime", "");
        assertTrue(String.valueOf(e), e instanceof MandatoryKeyMissingException);
    }

    @Test
    public void sample5AttachesTheFileNamedInAMeta() throws Exception {
        File file = tmp.newFile("note.txt");
        Files.write(file.toPath(), "attached".getBytes(StandardCharsets.UTF_8));
        // Row 1 names this file in column 1, which is mapped to attach_url below; row 2 has no
        // second column.
        Map<String, String> s = settings("alpha;" + file.getPath() + "\nbeta\n", "0.ComponentClassName", SAMPLE + "sample5.MyPushAPIFilter");
        s.put("config.Mappings.1.Index", "1");
        s.put("config.Mappings.1.MetaName", "attach_url");
        java.io.StringWriter log = new java.io.StringWriter();
        // A log4j appender on the sample5 package records the filter's INFO messages so the name
        // of the loaded config class can be checked.
        org.apache.log4j.Logger filterLog = org.apache.log4j.Logger.getLogger(SAMPLE + "sample5");
        filterLog.setLevel(org.apache.log4j.Level.INFO);
        filterLog.addAppender(new org.apache.log4j.WriterAppender(new org.apache.log4j.SimpleLayout(), log));
        try (ConnectorLauncher launcher = new ConnectorLauncher(s, System.out)) {
            launcher.scan(null);
        }
        // the filter builds the config of the filesystem connector itself, not of a subclass
        assertTrue(log.toString(), log.toString().contains("loaded com.dalvaza.papi.connectors.filesystem.FilesystemConnectorConfig class"));
        ConnectorStore store = server.connector("c1");
        // Row 1's only part carries the attached file's content, and row 2, which has no
        // attach_url, gets no part.
        assertEquals("attached", new String(store.documents.get("/rows.csv/1").parts.values().iterator().next(), StandardCharsets.UTF_8));
        assertTrue(store.documents.get("/rows.csv/2").parts.isEmpty());
    }

    @Test
    public void sample6DropsDocumentsByMetaRegex() throws Exception {
        // "^AL" matches "alpha" only if case is ignored; DISCARD_DOCUMENT drops row 1 entirely and
        // keeps beta.
        ConnectorStore store = scan("alpha\nbeta\n", "0.ComponentClassName", SAMPLE + "sample6.MetaBasedFilter",
            "0.Filter.0.Name.Value", "^letter$", "0.Filter.0.Value.Value", "^AL", "0.Filter.0.Action", "DISCARD_DOCUMENT");
        assertNull(store.documents.get("/rows.csv/1"));
        assertNotNull(store.documents.get("/rows.csv/2"));
        // stop and start create a new server instance on a new port, and the second scan is read
        // from it.
        stop();
        start();
        store = scan("alpha\nbeta\n", "0.ComponentClassName", SAMPLE + "sample6.MetaBasedFilter",
            "0.Filter.0.Name.Value", "^letter$", "0.Filter.0.Value.Value", "^AL", "0.Filter.0.Action", "DISCARD_METAS");
        // DISCARD_METAS keeps row 1 but removes its matching letter meta, leaving none; beta does
        // not match and keeps its letter.
        assertTrue(store.documents.get("/rows.csv/1").metas.isEmpty());
        assertEquals("beta", store.documents.get("/rows.csv/2").getMeta("letter"));
        // An invalid value regex "a(" must fail at load time with PatternSyntaxException.
        Throwable e = loadError("0.ComponentClassName", SAMPLE + "sample6.MetaBasedFilter", "0.Filter.0.Name.Value", "letter",
            "0.Filter.0.Value.Value", "a(");
        assertTrue(String.valueOf(e), e instanceof PatternSyntaxException);
    }

    @Test
    public void sample7AddsTheDigestOfEachPart() throws Exception {
        ConnectorStore store = scan("alpha\n", "0.ComponentClassName", SAMPLE + "sample3.MyPushAPIFilter", "0.Metas", "letter",
            "1.ComponentClassName", SAMPLE + "sample7.HashPushAPIFilter", "1.Method", "SHA-256");
        ConnectorStore.StoredDocument sub = store.documents.get("/rows.csv/1/letter");
        // content_hash must equal the lower-case hex SHA-256 of the stored master part, the form
        // sha256Hex returns.
        assertEquals(org.apache.commons.codec.digest.DigestUtils.sha256Hex(sub.parts.get("master")), sub.getMeta("content_hash"));
    }

    @Test
    public void sample6TheFirstMatchingMetaDecides() throws Exception {
        // Row "alpha;1" sets both letter and number. Rule 0 discards the document and rule 1 would
        // only drop metas, so a missing document means the first matching rule wins.
        Map<String, String> s = settings("alpha;1\n", "0.ComponentClassName", SAMPLE + "sample6.MetaBasedFilter",
            "0.Filter.0.Name.Value", "^letter$", "0.Filter.0.Value.Value", "^al", "0.Filter.0.Action", "DISCARD_DOCUMENT",
            "0.Filter.1.Name.Value", "^number$", "0.Filter.1.Action", "DISCARD_METAS");
        s.put("config.Mappings.1.Index", "1");
        s.put("config.Mappings.1.MetaName", "number");
        try (ConnectorLauncher launcher = new ConnectorLauncher(s, System.out)) {
            launcher.scan(null);
        }
        assertNull(server.connector("c1").documents.get("/rows.csv/1"));
    }

    @Test
    public void sample6MatchesAnyNameWhenOnlyTheValueIsSet() throws Exception {
        // No Name pattern is set, so the value regex is tried on every meta, and "^AL" still drops
        // alpha.
        ConnectorStore store = scan("alpha\nbeta\n", "0.ComponentClassName", SAMPLE + "sample6.MetaBasedFilter",
            "0.Filter.0.Value.Value", "^AL", "0.Filter.0.Action", "DISCARD_DOCUMENT");
        assertNull(store.documents.get("/rows.csv/1"));
        assertNotNull(store.documents.get("/rows.csv/2"));
    }
}
