/*
 * Pushes a scan of SampleCSVConnector through one pipe at a time and reads the PushAPIServer's
 * ConnectorStore to see what passed through it. settings names the pipe class under pipe.0, gives
 * its options as pipe.0.<key>, and points papi.host and papi.port at the server's "sample"
 * connector with protocol 4. Tests run scans through ConnectorLauncher and call the chain from
 * launcher.buildPushAPI directly. chainError builds a chain that is expected to fail and unwraps
 * the InvocationTargetException that carries the pipe factory's error. The server is started
 * before each test and stopped after it.
 */
package com.dalvaza.papi.helper.pipe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvaza.cloudview.papiserver.ConnectorStore;
import com.dalvaza.cloudview.papiserver.PushAPIServer;
import com.dalvaza.connectors.server.ConnectorLauncher;
import com.dalvaza.papi.framework.connectors.event.impl.sample.SampleCSVConnector;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.EnumerationMode;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.pipe.buffered.BufferedPushAPI;
import com.dalvaza.papi.helper.pipe.disabled.DisabledPushAPI;
import com.dalvaza.papi.helper.pipe.dump.DumpPushAPI;
import com.dalvaza.papi.helper.pipe.fake.FakePushAPI;
import com.dalvaza.papi.helper.pipe.indextrigger.IndexTriggerPushAPI;
import com.dalvaza.papi.helper.pipe.recording.RecordingPushAPI;
import com.dalvaza.papi.helper.pipe.replay.ReplayPushAPI;
import com.dalvaza.papi.helper.pipe.tee.TeePushAPI;
import com.dalvaza.papi.helper.pipe.trace.TracePushAPI;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each pipe in the launcher's chain, in front of the Push API server stand-in, under a scan of three CSV lines. */
public class PipeChainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PushAPIServer server;
    private File csv;

    @Before
    public void start() throws Exception {
        server = new PushAPIServer(0, Arrays.asList("sample"), null).start();
        csv = tmp.newFolder("csv");
        // Three lines, which the connector pushes as /one.csv/1, /one.csv/2 and /one.csv/3.
        Files.write(new File(csv, "one.csv").toPath(), "a;1\nb;2\nc;3\n".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The sample CSV connector pushing to the server through one pipe with the given keys and values. */
    private Map<String, String> settings(Class<?> pipe, String... keys) {
        Map<String, String> s = new LinkedHashMap<String, String>();
        s.put("connector", SampleCSVConnector.class.getName());
        s.put("name", "sample");
        s.put("papi.host", "127.0.0.1");
        s.put("papi.port", String.valueOf(server.getPort()));
        s.put("papi.version", "4");
        s.put("config.StorageDir", csv.getPath());
        // Field index 0 becomes the meta letter, so the values are a, b and c.
        s.put("config.Mappings.0.Index", "0");
        s.put("config.Mappings.0.MetaName", "letter");
        s.put("pipe.0", pipe.getName());
        // The keys alternate option name and value, so an odd count fails on the missing value.
        for (int i = 0; i < keys.length; i += 2) {
            s.put("pipe.0." + keys[i], keys[i + 1]);
        }
        return s;
    }

    private ConnectorStore store() {
        return server.connector("sample");
    }

    private static long scan(ConnectorLauncher launcher) throws Exception {
        // The count of objects pushed by the scan just run, read from the status that scan(null)
        // returns.
        return launcher.scan(null).previousScan.pushedObjects;
    }

    /** The error the pipe's factory gives when the launcher builds the chain. */
    private static Throwable chainError(Map<String, String> settings) throws Exception {
        // Closing the launcher is left to try-with-resources. An exception the factory throws
        // reaches this point wrapped in InvocationTargetException, and its cause is returned.
        try (ConnectorLauncher launcher = new ConnectorLauncher(settings, System.out)) {
            launcher.buildPushAPI();
        } catch (InvocationTargetException e) {
            return e.getCause();
        }
        fail("the chain was built");
        return null;
    }

    @Test
    public void bufferedSendsAtMaxDocumentsAndDeletesAtOnce() throws Exception {
        try (ConnectorLauncher launcher = new ConnectorLauncher(settings(BufferedPushAPI.class, "MaxDocuments", "2"), System.out)) {
            long serial = store().serial;
            assertEquals(3, scan(launcher));
            // three documents, each sent once, then the checkpoint
            assertEquals(serial + 4, store().serial);
            // keySet follows the order in which the server first stored each document.
            assertEquals(Arrays.asList("/one.csv/1", "/one.csv/2", "/one.csv/3"), new ArrayList<String>(store().documents.keySet()));
            PushAPI papi = launcher.buildPushAPI();
            // With MaxDocuments 2, the first add stays in the buffer and the second fills it, so
            // both are sent together.
            papi.addDocument(new Document("/x/1"));
            assertFalse(store().documents.containsKey("/x/1"));
            papi.addDocument(new Document("/x/2"));
            assertTrue(store().documents.containsKey("/x/1") && store().documents.containsKey("/x/2"));
            // A delete is not buffered: /x/1 is gone at once.
            papi.deleteDocument("/x/1");
            assertFalse(store().documents.containsKey("/x/1"));
            // meta updates without a stamp are sent too when the buffer is full
            MetaContainer metas = new MetaContainer();
            metas.addMeta("letter", "z");
            // Two meta updates fill the buffer of 2, so they are sent and /x/2 gets letter=z.
            papi.updateDocumentMetas("/x/2", null, metas);
            papi.updateDocumentMetas("/one.csv/1", null, metas);
            assertEquals("z", store().documents.get("/x/2").getMeta("letter"));
        }
        // A value that is not a number makes the factory throw NumberFormatException.
        assertTrue(chainError(settings(BufferedPushAPI.class, "MaxDocuments", "two")) instanceof NumberFormatException);
    }

    @Test
    public void disabledDropsWritesAndAnswersEmpty() throws Exception {
        try (ConnectorLauncher launcher = new ConnectorLauncher(settings(DisabledPushAPI.class), System.out)) {
            // The scan still counts 3 pushed objects even though the pipe drops them.
            assertEquals(3, scan(launcher));
            // no checkpoint comes back, so the next scan starts over
            assertEquals(3, scan(launcher));
        }
        // Once the launcher is closed, the server holds no documents and no checkpoints.
        assertTrue(store().documents.isEmpty());
        assertTrue(store().checkpoints.isEmpty());
    }

    @Test
    public void dumpWritesTheCallsAndTheParts() throws Exception {
        File log = new File(tmp.getRoot(), "dump.log");
        File dir = new File(tmp.getRoot(), "dump");
        try (ConnectorLauncher launcher = new ConnectorLauncher(settings(DumpPushAPI.class, "LogFile", log.getPath(),
                "LogDataDir", dir.getPath(), "MaxDumpedDocuments", "3"), System.out)) {
            Document withPart = new Document("/parts/a.txt", "1");
            withPart.addPart(new Part("master", "hello".getBytes(StandardCharsets.UTF_8)));
            // The document with a part is pushed before the scan, so it is dumped first, as 0001
            // with its part file.
            launcher.buildPushAPI().addDocument(withPart);
            assertEquals(3, scan(launcher));
        }
        // All four documents reach the server, but MaxDumpedDocuments 3 limits the dump to 0001 to
        // 0003.
        assertEquals(4, store().documents.size());
        String calls = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(calls, calls.contains("addDocument(Document(uri = \"/one.csv/3\", stamp = null"));
        assertTrue(calls, calls.contains("] setCheckpoint(value = ") && calls.contains("] stopPushSession(true)"));
        List<String> files = new ArrayList<String>();
        for (String name : dir.list()) {
            // Dump file names carry a prefix up to the first underscore, which is removed here.
            // Each dumped document gets a _0_summary file and each part a numbered file named
            // after the part, such as 0001_1_a.txt.
            files.add(name.substring(name.indexOf('_') + 1));
        }
        files.sort(null);
        assertEquals(Arrays.asList("0001_0_summary", "0001_1_a.txt", "0002_0_summary", "0003_0_summary"), files);
        File part = dir.listFiles((d, name) -> name.endsWith("_0001_1_a.txt"))[0];
        assertEquals("hello", new String(Files.readAllBytes(part.toPath()), StandardCharsets.UTF_8));
        // LogDataDir names the log file, a plain file, so the factory throws an IOException ending
        // in "is not a directory".
        Throwable error = chainError(settings(DumpPushAPI.class, "LogDataDir", log.getPath()));
        assertTrue(error instanceof IOException && error.getMessage().endsWith("is not a directory"));
    }

    @Test
    public void fakeKeepsStatusesEntriesAndCheckpoints() throws Exception {
        Map<String, String> settings = settings(FakePushAPI.class);
        // Without papi.host, and with the fake pipe, nothing reaches the server; the store is
        // empty at the end.
        settings.remove("papi.host");
        try (ConnectorLauncher launcher = new ConnectorLauncher(settings, System.out)) {
            assertEquals(3, scan(launcher));
            PushAPI fake = launcher.buildPushAPI();
            assertTrue(fake.getDocumentStatus("/one.csv/2").isExist());
            assertFalse(fake.getDocumentStatus("/one.csv/4").isExist());
            // Three synced entries from a recursive count that starts at the empty root.
            assertEquals(3, fake.countSyncedEntries("", EnumerationMode.RECURSIVE_DOCUMENTS));
            assertTrue(fake.getCheckpoint().contains("csvFileIndex"));
            fake.deleteDocument("/one.csv/2");
            // After one delete, the non-recursive count under /one.csv drops from 3 to 2.
            assertEquals(2, fake.countSyncedEntries("/one.csv", EnumerationMode.NOT_RECURSIVE_DOCUMENTS));
            fake.deleteDocumentRootPath("/one.csv", true, false);
            assertEquals(0, fake.countSyncedEntries("", EnumerationMode.RECURSIVE_DOCUMENTS));
        }
        assertTrue(store().documents.isEmpty());
    }

    @Test
    public void indexTriggerSetsACheckpointSyncsAndIndexesAtSessionEnd() throws Exception {
        try (ConnectorLauncher launcher = new ConnectorLauncher(settings(IndexTriggerPushAPI.class,
                "WaitSearchable", "true", "WaitSearchableTimeoutMs", "5000"), System.out)) {
            assertEquals(3, scan(launcher));
        }
        assertEquals(3, store().documents.size());
        // the trigger's empty checkpoint, made synchronized by the indexing job that followed it
        assertArrayEquals(new String[] {"", "true"}, store().getCheckpoint(""));
        Throwable error = chainError(settings(IndexTriggerPushAPI.class, "WaitSearchable", "true"));
        assertEquals("no such key 'WaitSearchableTimeoutMs'", error.getMessage());
    }

    @Test
    public void recordingRecordsComparesAndSendsAgain() throws Exception {
        // Each launcher records its own scan. The store stays empty, so the recording pipe does
        // not forward, and the two recordings compare equal.
        RecordingPushAPI[] recorded = new RecordingPushAPI[2];
        for (int i = 0; i < 2; i++) {
            try (ConnectorLauncher launcher = new ConnectorLauncher(settings(RecordingPushAPI.class), System.out)) {
                assertEquals(3, scan(launcher));
                recorded[i] = (RecordingPushAPI) launcher.buildPushAPI();
            }
        }
        assertTrue(store().documents.isEmpty());
        assertEquals(recorded[0], recorded[1]);
        List<String> operations = new ArrayList<String>();
        for (RecordingPushAPI.Operation operation : recorded[0]) {
            operations.add(operation.getType() + " " + operation.getUri());
            // sendTo replays each recorded operation into the next part of the chain, so the store
            // then has the 3 documents and the checkpoint. The checkpoint operation carries no
            // URI.
            operation.sendTo(recorded[0].getParent());
        }
        assertEquals(Arrays.asList("ADD /one.csv/1", "ADD /one.csv/2", "ADD /one.csv/3", "SET_CHECKPOINT null"), operations);
        assertEquals(3, store().documents.size());
        assertTrue(store().getCheckpoint("")[0].contains("csvFileIndex"));
    }

    @Test
    public void replayWritesLocallyAndToTheReplayServerOfTheDeployment() throws Exception {
        // A second server with a "sample" connector, which receives the replay stream.
        PushAPIServer replay = new PushAPIServer(0, Arrays.asList("sample"), null).start();
        File config = tmp.newFolder("config");
        Files.write(new File(config, "Deployment.xml").toPath(), ("<DeploymentConfig><Host hostname=\"127.0.0.1\">"
            + "<Role name=\"ReplayServer\"><RoleAttribute name=\"instance\" value=\"r1\"/>"
            + "<RoleAttribute name=\"port\" value=\"" + replay.getPort() + "\"/></Role></Host></DeploymentConfig>").getBytes(StandardCharsets.UTF_8));
        System.setProperty("configDir", tmp.newFolder("cfg").getPath());
        try (ConnectorLauncher launcher = new ConnectorLauncher(settings(ReplayPushAPI.class, "InstanceName", "r1", "SourceName", "sample"), System.out)) {
            assertEquals(3, scan(launcher));
            assertEquals(3, store().documents.size());
            // the replay stream is applied as it arrives
            for (int i = 0; i < 100 && replay.connector("sample").documents.size() < 3; i++) {
                // Polls at most 100 times at 50 ms, so it waits about 5 seconds at most for three
                // documents.
                Thread.sleep(50);
            }
            assertEquals(store().documents.keySet(), replay.connector("sample").documents.keySet());
            // Without SourceName, the factory fails with NoSuchElementException.
            assertTrue(chainError(settings(ReplayPushAPI.class, "InstanceName", "r1")) instanceof NoSuchElementException);
        } finally {
            System.clearProperty("configDir");
            replay.stop();
        }
    }

    @Test
    public void teePushesToASecondServer() throws Exception {
        PushAPIServer second = new PushAPIServer(0, Arrays.asList("copy"), null).start();
        // Host, Port and ConnectorName send a copy of every call to the second server's connector
        // "copy".
        try (ConnectorLauncher launcher = new ConnectorLauncher(settings(TeePushAPI.class, "Host", "127.0.0.1",
                "Port", String.valueOf(second.getPort()), "ConnectorName", "copy"), System.out)) {
            assertEquals(3, scan(launcher));
            assertEquals(3, store().documents.size());
            assertEquals(store().documents.keySet(), second.connector("copy").documents.keySet());
            // The checkpoint is copied as well as the documents.
            assertEquals(store().getCheckpoint("")[0], second.connector("copy").getCheckpoint("")[0]);
        } finally {
            second.stop();
        }
        // Without Host, the factory fails with "no such key 'Host'".
        Throwable error = chainError(settings(TeePushAPI.class, "Port", "1", "ConnectorName", "copy"));
        assertEquals("no such key 'Host'", error.getMessage());
    }

    @Test
    public void traceGivesTimingAndVolumeFiguresAtSessionEnd() throws Exception {
        StringWriter log = new StringWriter();
        // Captures the PipedPushAPI logger's messages, one per line, in a StringWriter. The
        // appender is removed in finally so later tests do not write into it.
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
        Logger.getLogger(PipedPushAPI.class).addAppender(appender);
        try (ConnectorLauncher launcher = new ConnectorLauncher(settings(TracePushAPI.class), System.out)) {
            assertEquals(3, scan(launcher));
        } finally {
            Logger.getLogger(PipedPushAPI.class).removeAppender(appender);
        }
        assertEquals(3, store().documents.size());
        String figures = log.toString();
        assertTrue(figures, figures.contains("PushAPI session ended ("));
        // With (?s) the dot also matches line breaks. The line needs a number followed by s, ms or
        // us, then "CPU time in 3 calls".
        assertTrue(figures, figures.matches("(?s).*\naddDocument: [0-9.]+[mu]?s CPU time in 3 calls\n.*"));
        assertTrue(figures, figures.contains("\naddDocument count: 3 ("));
    }

    @Test
    public void fakeDeletesOnlyUnderTheRootPath() throws Exception {
        // Used directly, without a launcher or a server.
        FakePushAPI fake = new FakePushAPI();
        fake.addDocument(new com.dalvaza.papi.helper.Document("/a/b/c.txt", "1"));
        fake.addDocument(new com.dalvaza.papi.helper.Document("/ab/d.txt", "1"));
        // Deleting under /a must leave /ab/d.txt, since /a is matched as a whole path segment and
        // not as a text prefix.
        fake.deleteDocumentRootPath("/a", true);
        assertTrue(fake.getDocumentStatus("/ab/d.txt").isExist());
        fake.addDocument(new com.dalvaza.papi.helper.Document("/a/b/c.txt", "1"));
        // A root path written with a trailing slash still deletes the documents under it.
        fake.deleteDocumentRootPath("/a/", true);
        assertFalse(fake.getDocumentStatus("/a/b/c.txt").isExist());
    }
}
