package com.dalvaza.papi.connectors.filesystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvaza.connectors.server.ConnectorLauncher;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.pipe.PipedPushAPI;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the filesystem connector through the launcher on a remote root path whose server the
 * subclass starts over the same small tree as a local root: the scan gives the local scan's
 * documents, a later scan only the changed file, fetch its bytes, and a bad root the connector's error.
 */
public abstract class RemoteBackendTestBase {
    /**
     * Three files in two folders, so a scan has to walk into subfolders.
     */
    static final String[] FILES = {"a/one.txt", "a/two.txt", "b/three.txt"};
    static {
        // the servers log through logback, by default every message
        for (String name : new String[] {"org.apache", "BlockStateChange"})
            ((ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger(name)).setLevel(ch.qos.logback.classic.Level.ERROR);
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A pipe that records, by path below the root, the documents it hands on: their metas and master bytes. */
    public static class Recorder extends PipedPushAPI {
        static final Map<String, String> uris = new TreeMap<String, String>();
        static final Map<String, Map<String, String>> metas = new TreeMap<String, Map<String, String>>();
        static final Map<String, byte[]> bytes = new TreeMap<String, byte[]>();
        public Recorder(PushAPI parent) { super(parent); }
        public static PushAPI createPushAPIPlugin(PushAPI papi, String[] keys, String[] values) { return new Recorder(papi); }
        @Override
        public void addDocument(Document document) throws PushAPIException {
            // the uri is "/" + the encoded root path + "/" + the path below the root
            String path = document.getUri().substring(document.getUri().indexOf('/', 1) + 1);
            synchronized (Recorder.class) { // the document threads push at once
                uris.put(path, document.getUri());
                metas.put(path, metas(document));
                // A document with several parts keeps only the bytes of its last part.
                for (Part part : document.getPartContainer())
                    bytes.put(path, read(part));
            }
            super.addDocument(document);
        }
    }

    static Map<String, String> metas(Document document) {
        Map<String, String> res = new TreeMap<String, String>();
        for (Meta m : document.getMetaContainer())
            res.put(m.getName(), m.getValue());
        return res;
    }

    /**
     * Reads the whole part and closes its stream. Checked exceptions come back unchecked, so the
     * caller can read parts inside loops and assertions.
     */
    static byte[] read(Part part) {
        try (InputStream in = part.getStream()) {
            return in.readAllBytes();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the server with the tree (served from it, or copied into it); returns the root path. */
    protected abstract String start(File tree) throws Exception;

    protected abstract void stop() throws Exception;

    /** Changes a file of the tree on the server, with a later modification time. */
    protected abstract void change(File tree, String path, String content) throws Exception;

    /** Launcher settings of a root that fails: the same server with a wrong password, or no server. */
    protected abstract Map<String, String> failing();

    /** Metas only this backend gives (the local scan has others). */
    protected abstract boolean own(String meta);

    /**
     * A single folder root. Documents pass through the fake Push API pipe and then through the
     * Recorder.
     */
    protected Map<String, String> settings(String root) {
        Map<String, String> s = new LinkedHashMap<String, String>();
        s.put("connector", FilesystemConnector.class.getName());
        s.put("name", "fs");
        s.put("pipe.0", "com.dalvaza.papi.helper.pipe.fake.FakePushAPI");
        s.put("pipe.1", Recorder.class.getName());
        s.put("config.FilesystemRootPaths.0.RootKey", root);
        s.put("config.FilesystemRootPaths.0.Folder", "true");
        return s;
    }

    /**
     * Clears metas and bytes but not uris, so a uri stays from an earlier scan until the same path
     * is pushed again. The returned copy stays as it is after later scans.
     */
    private static Map<String, Map<String, String>> scan(Map<String, String> settings) throws Exception {
        Recorder.metas.clear();
        Recorder.bytes.clear();
        try (ConnectorLauncher launcher = new ConnectorLauncher(settings, System.out)) {
            launcher.scan(null);
        }
        return new TreeMap<String, Map<String, String>>(Recorder.metas);
    }

    @Test
    public void scansLikeALocalScanThenOnlyTheChangeAndFetches() throws Exception {
        File tree = tmp.newFolder("tree");
        for (String f : FILES) {
            File file = new File(tree, f);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), ("content of " + f + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // The expected documents and bytes come from a local scan of the same tree, taken before
        // the server starts.
        Map<String, Map<String, String>> expected = scan(settings(tree.getPath()));
        Map<String, byte[]> expectedBytes = new TreeMap<String, byte[]>(Recorder.bytes);
        String root = start(tree);
        try {
            Map<String, String> settings = settings(root);
            try (ConnectorLauncher launcher = new ConnectorLauncher(settings, System.out)) {
                Recorder.metas.clear();
                Recorder.bytes.clear();
                launcher.scan(null);
                assertEquals(expected.keySet(), Recorder.metas.keySet());
                for (String path : expected.keySet()) {
                    Map<String, String> metas = new TreeMap<String, String>(Recorder.metas.get(path));
                    // The metas only this backend gives are dropped. What is left must be a subset
                    // of the local metas, and the four names below must match exactly.
                    metas.keySet().removeIf(this::own);
                    Map<String, String> want = expected.get(path);
                    assertTrue(path + " " + metas.keySet(), want.keySet().containsAll(metas.keySet()));
                    for (String name : new String[] {"file_name", "file_size", "file_extension", "path"})
                        assertEquals(path + " " + name, want.get(name), metas.get(name));
                    assertArrayEquals(path, expectedBytes.get(path), Recorder.bytes.get(path));
                }

                // The same launcher scans again, so the scan is incremental. Only metas is
                // cleared. The bytes of b/three.txt are fresh, because the next assertion allows
                // that path alone to be pushed.
                change(tree, "b/three.txt", "changed\n");
                Recorder.metas.clear();
                launcher.scan(null);
                assertEquals("[b/three.txt]", Recorder.metas.keySet().toString());
                assertEquals("changed\n", new String(Recorder.bytes.get("b/three.txt"), StandardCharsets.UTF_8));

                // The uri comes from the remote scan, which replaced the local scan's entry for
                // the same path.
                Document doc = launcher.fetch(Recorder.uris.get("a/one.txt"));
                assertNotNull(doc);
                assertEquals("content of a/one.txt\n", new String(read(doc.getPartContainer().iterator().next()), StandardCharsets.UTF_8));
            }
            // fail throws an AssertionError, which is not an Exception. A scan that does not throw
            // therefore fails the test rather than landing in checkError.
            try (ConnectorLauncher launcher = new ConnectorLauncher(failing(), System.out)) {
                launcher.scan(null);
                fail("scanned a root that fails");
            } catch (Exception e) {
                checkError(e);
            }
        } finally {
            // The server is stopped even when an assertion fails.
            stop();
        }
    }

    /** Checks the error of the failing root. */
    protected abstract void checkError(Exception e);
}
