package com.dalvaza.papi.framework.connectors.example.multithreadedFilesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvaza.papi.framework.connectors.ConnectorStatus;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.pipe.fake.FakePushAPI;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilesystemConnectorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The in-memory Push API, recording what the connector pushes and deletes. */
    static class RecordingPushAPI extends FakePushAPI {
        final Map<String, Document> added = new TreeMap<String, Document>();
        final TreeSet<String> deleted = new TreeSet<String>();

        RecordingPushAPI() {
            super(null, true);
        }

        @Override
        public synchronized void addDocument(Document document) throws PushAPIException {
            super.addDocument(document);
            added.put(document.getUri(), document);
        }

        @Override
        public synchronized void deleteDocument(String uri) throws PushAPIException {
            super.deleteDocument(uri);
            deleted.add(uri);
        }

        // FakePushAPI keeps checkpoints keyed by their value, so getCheckpoint never finds them.
        @Override
        public BigInteger setCheckpoint(String value, String name, boolean sync) throws PushAPIException {
            checkpoints.put(name, value);
            return BigInteger.ONE;
        }
    }

    private static FilesystemConnector connector(File... roots) throws Exception {
        FilesystemConnectorRootPathConfig[] paths = new FilesystemConnectorRootPathConfig[roots.length];
        for (int i = 0; i < roots.length; i++) {
            paths[i] = new FilesystemConnectorRootPathConfig();
            paths[i].setRootKey(roots[i].getPath());
        }
        FilesystemConnectorConfig config = new FilesystemConnectorConfig();
        config.setFilesystemRootPaths(paths);
        FilesystemConnector connector = new FilesystemConnector(config);
        connector.init("files", false);
        connector.getState("full").setStatus(ConnectorStatus.IDLE);
        return connector;
    }

    private static void scan(FilesystemConnector connector, RecordingPushAPI papi) throws Exception {
        papi.added.clear();
        papi.deleted.clear();
        connector.getState("full").startScan();
        try {
            connector.scan(papi, "full", null);
        } finally {
            connector.getState("full").stopScan();
        }
    }

    private static String uri(File root, String path) throws Exception {
        return "/" + URLEncoder.encode(root.getAbsolutePath(), "utf-8") + "/" + path;
    }

    private static String meta(Document document, String name) {
        for (Meta meta : document.getMetaContainer()) {
            if (meta.getName().equals(name)) return meta.getValue();
        }
        return null;
    }

    @Test
    public void scanPushesEachFileWithItsMetasAndFetchReturnsIt() throws Exception {
        File root = tmp.newFolder("root");
        Files.write(new File(root, "a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        new File(root, "sub").mkdir();
        Files.write(new File(root, "sub/B.MD").toPath(), "world!".getBytes(StandardCharsets.UTF_8));
        FilesystemConnector connector = connector(root);
        RecordingPushAPI papi = new RecordingPushAPI();

        scan(connector, papi);

        assertEquals(new TreeSet<String>(java.util.Arrays.asList(uri(root, "a.txt"), uri(root, "sub/B.MD"))),
                papi.added.keySet());
        Document b = papi.added.get(uri(root, "sub/B.MD"));
        File bFile = new File(root, "sub/B.MD");
        assertEquals("B.MD", meta(b, "file_name"));
        assertEquals("md", meta(b, "file_extension"));
        assertEquals("6", meta(b, "file_size"));
        assertEquals(bFile.getAbsolutePath(), meta(b, "file_path"));
        assertEquals(bFile.toString(), meta(b, "displayurl"));
        assertTrue(meta(b, "lastmodifieddate") != null);
        assertEquals(1, b.getPartContainer().getList().size());

        Document fetched = connector.fetch(uri(root, "sub/B.MD"), new String[0], false);
        assertEquals("world!", IOUtils.toString(fetched.getPartContainer().getList().get(0).getStream(),
                StandardCharsets.UTF_8));
    }

    @Test
    public void secondScanPushesOnlyChangesAndDeletesWhatDisappeared() throws Exception {
        File root = tmp.newFolder("root");
        File same = new File(root, "same.txt");
        File changed = new File(root, "changed.txt");
        Files.write(same.toPath(), "same".getBytes(StandardCharsets.UTF_8));
        Files.write(changed.toPath(), "v1".getBytes(StandardCharsets.UTF_8));
        new File(root, "gone").mkdir();
        Files.write(new File(root, "gone/old.txt").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "removed.txt").toPath(), "bye".getBytes(StandardCharsets.UTF_8));
        FilesystemConnector connector = connector(root);
        RecordingPushAPI papi = new RecordingPushAPI();
        scan(connector, papi);
        assertEquals(4, papi.added.size());

        Files.write(changed.toPath(), "v2".getBytes(StandardCharsets.UTF_8));
        changed.setLastModified(changed.lastModified() + 10000);
        Files.write(new File(root, "new.txt").toPath(), "new".getBytes(StandardCharsets.UTF_8));
        new File(root, "removed.txt").delete();
        new File(root, "gone/old.txt").delete();
        new File(root, "gone").delete();
        scan(connector, papi);

        assertEquals(new TreeSet<String>(java.util.Arrays.asList(uri(root, "changed.txt"), uri(root, "new.txt"))),
                papi.added.keySet());
        assertEquals(new TreeSet<String>(java.util.Arrays.asList(uri(root, "gone/old.txt"), uri(root, "removed.txt"))),
                papi.deleted);
    }

    @Test
    public void missingRootFailsTheScanWithTheConnectorError() throws Exception {
        File missing = new File(tmp.getRoot(), "missing");
        FilesystemConnector connector = connector(missing);
        try {
            scan(connector, new RecordingPushAPI());
            fail("scan of a missing root succeeded");
        } catch (RuntimeException e) {
            assertTrue(e.toString(), e.getCause() instanceof FileNotFoundException);
        }
    }
}
