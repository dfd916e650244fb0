/*
 * Runs the sample CSV connector through ConnectorLauncher with a FakePushAPI pipe and checks how
 * many objects each scan pushes. The first two tests keep one launcher across several scans, so
 * the checkpoint the connector leaves in the fake pipe after one scan decides what the next scan
 * reads. The third test goes through the static run entry point with a configuration file and
 * checks the exit code and the error stream.
 */
package com.dalvaza.connectors.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SampleCSVConnectorLauncherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds the flat key map the launcher reads: connector class, connector name, one pipe under
     * pipe.0, and "config." keys that map field index 1 of each line to the meta "number".
     * LinkedHashMap keeps the keys in the order they are put.
     */
    private Map<String, String> settings(String storageDir) {
        Map<String, String> s = new LinkedHashMap<String, String>();
        s.put("connector", "com.dalvaza.papi.framework.connectors.event.impl.sample.SampleCSVConnector");
        s.put("name", "sample");
        s.put("pipe.0", "com.dalvaza.papi.helper.pipe.fake.FakePushAPI");
        s.put("config.StorageDir", storageDir);
        s.put("config.Mappings.0.Index", "1");
        s.put("config.Mappings.0.MetaName", "number");
        return s;
    }

    @Test
    public void scansThenResumesFromItsCheckpoint() throws Exception {
        File dir = tmp.newFolder("csv");
        Files.write(new File(dir, "one.csv").toPath(), "a;1\nb;2\n".getBytes(StandardCharsets.UTF_8));
        try (ConnectorLauncher launcher = new ConnectorLauncher(settings(dir.getPath()), System.out)) {
            // The first scan reads both lines of one.csv, so it pushes 2.
            assertEquals(2, launcher.scan(null).previousScan.pushedObjects);
            // the resume callback a connector does not override returns
            launcher.getConnector().onScanResumed("full");
            // The checkpoint from the first scan already covers one.csv, so a rescan of the
            // unchanged folder pushes nothing.
            assertEquals(0, launcher.scan(null).previousScan.pushedObjects);
            File two = new File(dir, "two.csv");
            Files.write(two.toPath(), "c;3\n".getBytes(StandardCharsets.UTF_8));
            // The file's modification time is set 10 seconds ahead, so it is later than one.csv's
            // even when both are written within one clock tick; only its single line is then
            // pushed.
            two.setLastModified(System.currentTimeMillis() + 10000);
            assertEquals(1, launcher.scan(null).previousScan.pushedObjects);
        }
    }

    @Test
    public void aScanResumedFromACheckpointPushesOnlyTheRemainingLines() throws Exception {
        File dir = tmp.newFolder("csv");
        Files.write(new File(dir, "one.csv").toPath(), "a;1\nb;2\nc;3\n".getBytes(StandardCharsets.UTF_8));
        try (ConnectorLauncher launcher = new ConnectorLauncher(settings(dir.getPath()), System.out)) {
            // Builds a checkpoint by hand: a CSVFileIndex on /one.csv at line index 1, serialized
            // by ContextUtils, turned into text by JAXBUtils and stored in the fake pipe as if an
            // earlier scan had stopped there.
            com.dalvaza.papi.framework.connectors.event.impl.sample.CSVFileIndex ctx =
                new com.dalvaza.papi.framework.connectors.event.impl.sample.CSVFileIndex();
            ctx.setRelativeFilePath("/one.csv");
            ctx.setLineIndex(1);
            launcher.buildPushAPI().setCheckpoint(com.dalvaza.papi.enovia.commons.utils.JAXBUtils.marshal(
                com.dalvaza.papi.util.ContextUtils.serialize(ctx)), true);
            // Three lines and a stored index of 1 give two pushes. The last line is pushed as
            // /one.csv/3, the file path followed by the line number.
            assertEquals(2, launcher.scan(null).previousScan.pushedObjects);
            assertTrue(launcher.buildPushAPI().getDocumentStatus("/one.csv/3").isExist());
            // The resumed scan advances the checkpoint to the end of the file, so the next scan
            // pushes nothing.
            assertEquals(0, launcher.scan(null).previousScan.pushedObjects);
        }
    }

    @Test
    public void aBadConfigurationIsReportedWithoutAStackTrace() throws Exception {
        // NoSuchKey is not a key of the connector's configuration. run returns 1 and prints one
        // "ERROR: " message naming the key, with none of the tab-indented "at" frame lines that a
        // printed stack trace would contain.
        File conf = tmp.newFile("bad.conf");
        Files.write(conf.toPath(), ("connector=com.dalvaza.papi.framework.connectors.event.impl.sample.SampleCSVConnector\n"
            + "name=sample\npipe.0=com.dalvaza.papi.helper.pipe.fake.FakePushAPI\nconfig.NoSuchKey=1\n").getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        int rc = ConnectorLauncher.run(new String[] { conf.getPath(), "scan" }, System.out, new PrintStream(err, true, "UTF-8"));
        String message = err.toString("UTF-8");
        assertEquals(1, rc);
        assertTrue(message, message.startsWith("ERROR: ") && message.contains("NoSuchKey"));
        assertFalse(message, message.contains("\tat "));
    }
}
