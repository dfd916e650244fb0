/*
 * Runs the filesystem connector end to end through a ConnectorLauncher set up with one root folder
 * and the FakePushAPI pipe. Each test creates files under a JUnit temporary folder and runs scan.
 * It then checks the scan counters and the set of URIs the Push API enumerates under the root, and
 * in one test the metas and part of a fetched document. All helpers build URIs the same way: a
 * slash, the URL-encoded absolute root path, a slash, then the path relative to the root. Expected
 * and synced URIs are therefore compared as sorted sets.
 */
package com.dalvaza.papi.framework.connectors.example.multithreadedFilesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvaza.connectors.server.ConnectorLauncher;
import com.dalvaza.papi.framework.connectors.ConnectorState;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.EnumerationMode;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.SyncedEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilesystemConnectorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds the launcher from ordered key/value settings: the connector class, the name "files",
     * a single pipe, and the root folder at index 0 of FilesystemRootPaths.
     */
    private static ConnectorLauncher launcher(File root) throws Exception {
        Map<String, String> s = new LinkedHashMap<String, String>();
        s.put("connector", FilesystemConnector.class.getName());
        s.put("name", "files");
        s.put("pipe.0", "com.dalvaza.papi.helper.pipe.fake.FakePushAPI");
        s.put("config.FilesystemRootPaths.0.RootKey", root.getPath());
        return new ConnectorLauncher(s, System.out);
    }

    /**
     * URLEncoder turns the slashes of the absolute root into %2F, but the relative path is
     * appended unencoded; root /tmp/x with "sub/B.MD" gives "/%2Ftmp%2Fx/sub/B.MD".
     */
    private static String uri(File root, String path) throws Exception {
        return "/" + URLEncoder.encode(root.getAbsolutePath(), "utf-8") + "/" + path;
    }

    private static Set<String> uris(File root, String... paths) throws Exception {
        // A TreeSet keeps the expected URIs sorted and free of duplicates, so assertEquals can
        // compare it with the synced set whatever order the paths were given in.
        Set<String> uris = new TreeSet<String>();
        for (String path : paths) uris.add(uri(root, path));
        return uris;
    }

    /** The documents the Push API holds under the root. */
    private static Set<String> synced(ConnectorLauncher launcher, File root) throws Exception {
        Set<String> uris = new TreeSet<String>();
        // Same prefix as uri() but without the trailing slash; RECURSIVE_DOCUMENTS also lists
        // documents in subfolders, which is how sub/B.MD shows up.
        String rootUri = "/" + URLEncoder.encode(root.getAbsolutePath(), "utf-8");
        for (SyncedEntry entry : launcher.buildPushAPI().enumerateSyncedEntries(rootUri, EnumerationMode.RECURSIVE_DOCUMENTS)) {
            uris.add(entry.getUri());
        }
        return uris;
    }

    /**
     * Returns the value of the first meta whose name matches exactly, or null when there is none;
     * the lastmodifieddate check relies on that null.
     */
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
        File b = new File(root, "sub/B.MD");
        // mkdir creates only the one missing folder "sub", because root already exists.
        b.getParentFile().mkdir();
        Files.write(b.toPath(), "world!".getBytes(StandardCharsets.UTF_8));
        try (ConnectorLauncher launcher = launcher(root)) {
            // Exactly two objects are expected, one per file; the folder sub is not counted.
            assertEquals(2, launcher.scan(null).previousScan.pushedObjects);
            assertEquals(uris(root, "a.txt", "sub/B.MD"), synced(launcher, root));

            Document fetched = launcher.fetch(uri(root, "sub/B.MD"));
            assertEquals("B.MD", meta(fetched, "file_name"));
            assertEquals("md", meta(fetched, "file_extension"));
            // The size is the byte count of "world!" (six), given as a string, while the extension
            // is expected in lower case even though the name ends in "MD".
            assertEquals("6", meta(fetched, "file_size"));
            assertEquals(b.getAbsolutePath(), meta(fetched, "file_path"));
            assertEquals(b.toString(), meta(fetched, "displayurl"));
            assertTrue(meta(fetched, "lastmodifieddate") != null);
            assertEquals(1, fetched.getPartContainer().getList().size());
            assertEquals("world!", IOUtils.toString(fetched.getPartContainer().getList().get(0).getStream(),
                    StandardCharsets.UTF_8));
        }
    }

    @Test
    public void secondScanPushesOnlyChangesAndDeletesWhatDisappeared() throws Exception {
        File root = tmp.newFolder("root");
        File changed = new File(root, "changed.txt");
        Files.write(new File(root, "same.txt").toPath(), "same".getBytes(StandardCharsets.UTF_8));
        Files.write(changed.toPath(), "v1".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "removed.txt").toPath(), "bye".getBytes(StandardCharsets.UTF_8));
        new File(root, "gone").mkdir();
        Files.write(new File(root, "gone/old.txt").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        try (ConnectorLauncher launcher = launcher(root)) {
            // The first scan pushes all four files: same.txt, changed.txt, removed.txt and
            // gone/old.txt.
            assertEquals(4, launcher.scan(null).previousScan.pushedObjects);

            Files.write(changed.toPath(), "v2".getBytes(StandardCharsets.UTF_8));
            // Moving the modification time ten seconds ahead makes the rewrite count as a change
            // even when both writes fall within the same timestamp.
            changed.setLastModified(changed.lastModified() + 10000);
            Files.write(new File(root, "new.txt").toPath(), "new".getBytes(StandardCharsets.UTF_8));
            new File(root, "removed.txt").delete();
            new File(root, "gone/old.txt").delete();
            new File(root, "gone").delete();
            ConnectorState state = launcher.scan(null);

            // Only changed.txt and new.txt are pushed again, and removed.txt and gone/old.txt are
            // deleted; same.txt is left alone.
            assertEquals(2, state.previousScan.pushedObjects);
            assertEquals(2, state.previousScan.deletedObjects);
            assertEquals(uris(root, "changed.txt", "new.txt", "same.txt"), synced(launcher, root));
        }
    }

    @Test
    public void missingRootFailsTheScanWithTheConnectorError() throws Exception {
        // The root folder is never created. try-with-resources closes the launcher before the
        // catch block runs.
        try (ConnectorLauncher launcher = launcher(new File(tmp.getRoot(), "missing"))) {
            launcher.scan(null);
            fail("scan of a missing root succeeded");
        } catch (RuntimeException e) {
            // scan must throw a RuntimeException whose cause is the connector's
            // FileNotFoundException. The AssertionError from fail is an Error, so this catch does
            // not swallow it.
            assertTrue(e.toString(), e.getCause() instanceof FileNotFoundException);
        }
    }
}
