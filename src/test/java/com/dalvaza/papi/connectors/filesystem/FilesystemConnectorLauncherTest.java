/*
 * Runs the filesystem connector through the connector launcher against a Push API server started
 * for each test on a free port, over a new temporary root of five files. Each test then checks
 * what the server stored or what the launcher returned: filters, mime rules, truncation, public
 * URL and security on a full scan; incremental and forced rescans; zip items; fetch; the
 * connectivity check; and the missing-root config check.
 */
package com.dalvaza.papi.connectors.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvaza.cloudview.papiserver.ConnectorStore;
import com.dalvaza.cloudview.papiserver.PushAPIServer;
import com.dalvaza.connectors.server.ConnectorLauncher;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.Meta;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The filesystem connector on local folders, run through the launcher into the Push API server stand-in. */
public class FilesystemConnectorLauncherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PushAPIServer server;
    private File root;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port, which the launcher reads back through getPort; "files" must
        // match the launcher's "name" setting.
        server = new PushAPIServer(0, Arrays.asList("files"), null).start();
        root = tmp.newFolder("root");
        write("a.txt", "hello");
        write("sub/b.html", "<html>b</html>");
        write("big.log", "0123456789abcdefghij");
        write("skip/c.txt", "skipped");
        write("d.bin", "binary");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Creates missing parent folders and returns the file, so a test can move its timestamp.
     */
    private File write(String path, String content) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Config is given as name/value pairs, each name prefixed with "config."; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private ConnectorLauncher launcher(String... config) throws Exception {
        Map<String, String> s = new LinkedHashMap<String, String>();
        s.put("connector", FilesystemConnector.class.getName());
        s.put("name", "files");
        s.put("papi.host", "127.0.0.1");
        s.put("papi.port", "" + server.getPort());
        s.put("papi.version", "4");
        s.put("config.FilesystemRootPaths.0.RootKey", root.getPath());
        for (int i = 0; i < config.length; i += 2) {
            s.put("config." + config[i], config[i + 1]);
        }
        return new ConnectorLauncher(s, System.out);
    }

    /**
     * The root is URL-encoded as a single segment, and the relative path is appended as is: for
     * root /t/root, "sub/b.html" gives "/%2Ft%2Froot/sub/b.html".
     */
    private String uri(String path) throws Exception {
        return "/" + URLEncoder.encode(root.getAbsolutePath(), "utf-8") + "/" + path;
    }

    private Set<String> uris(String... paths) throws Exception {
        Set<String> uris = new TreeSet<String>();
        for (String path : paths) uris.add(uri(path));
        return uris;
    }

    private ConnectorStore store() {
        return server.connector("files");
    }

    /**
     * Returns null for a path the server did not store.
     */
    private ConnectorStore.StoredDocument doc(String path) throws Exception {
        return store().documents.get(uri(path));
    }

    /**
     * Returns the first meta with that name, or null.
     */
    private static String meta(Document document, String name) {
        for (Meta meta : document.getMetaContainer()) {
            if (meta.getName().equals(name)) return meta.getValue();
        }
        return null;
    }

    @Test
    public void fullScanAppliesFiltersMimeRulesTruncationPublicUrlAndFileSecurity() throws Exception {
        File a = new File(root, "a.txt");
        // With rw-r-----, others cannot read a.txt, so its security holds its owner and group
        // instead of Everybody.
        Files.setPosixFilePermissions(a.toPath(), java.nio.file.attribute.PosixFilePermissions.fromString("rw-r-----"));
        // a group that is no user's name (Debian's nogroup; changing a file's group to it needs root, as CI runs)
        Files.getFileAttributeView(a.toPath(), java.nio.file.attribute.PosixFileAttributeView.class)
            .setGroup(a.toPath().getFileSystem().getUserPrincipalLookupService().lookupPrincipalByGroupName("nogroup"));
        String owner = Files.getOwner(a.toPath()).getName();
        // The extension list drops d.bin and the exclude rule drops skip/c.txt, leaving 3. big.log
        // matches the truncate pattern, so its 20 bytes are cut to the first 16,
        // "0123456789abcdef", while file_size keeps 20. Without the root path, the public URL of
        // sub/b.html is the prefix plus "sub/b.html".
        try (ConnectorLauncher launcher = launcher("FileExtensions", "txt html log", "ExcludeRules.0.Filter", "/skip/",
                "MimeRules.0.Filter", "log", "MimeRules.0.Mime", "text/x-log", "MaxInputSize", "16",
                "TruncateFilesPattern", ".*\\.log", "FilesystemRootPaths.0.PublicUrlTransformation.Enabled", "true",
                "FilesystemRootPaths.0.PublicUrlTransformation.Prefix", "http://files.example/",
                "FilesystemRootPaths.0.PublicUrlTransformation.IncludeRootPath", "false")) {
            assertEquals(3, launcher.scan(null).previousScan.pushedObjects);
        }
        assertEquals(uris("a.txt", "big.log", "sub/b.html"), store().documents.keySet());
        ConnectorStore.StoredDocument log = doc("big.log");
        assertEquals("0123456789abcdef", new String(log.parts.get("master"), StandardCharsets.UTF_8));
        assertEquals("true", log.getMeta("file_is_truncated"));
        assertEquals("20", log.getMeta("file_size"));
        assertEquals(Arrays.asList("text/x-log"), log.directives.get("part_directive:master:mime"));
        assertEquals("http://files.example/sub/b.html", doc("sub/b.html").getMeta("publicurl"));
        assertEquals("sub", doc("sub/b.html").getMeta("path"));
        // The group is read back from the file, so the expected value is whatever group the change
        // above left on it.
        assertEquals(new TreeSet<String>(Arrays.asList("unix:" + owner, "unix:" + Files.readAttributes(a.toPath(),
                java.nio.file.attribute.PosixFileAttributes.class).group().getName())), values(doc("a.txt"), "security"));
        // big.log keeps the permissions it was written with, and Everybody is expected among its
        // security values.
        assertTrue(values(log, "security").contains("Everybody"));
        assertEquals("nogroup", doc("a.txt").getMeta("owner_group_name"));
    }

    /**
     * Collects every value of a repeated meta, such as security.
     */
    private static Set<String> values(ConnectorStore.StoredDocument d, String name) {
        Set<String> values = new TreeSet<String>();
        for (String[] meta : d.metas) {
            if (meta[0].equals(name)) values.add(meta[1]);
        }
        return values;
    }

    @Test
    public void forceRescanPushesEverythingAgainAndLeavesTheIncrementalCheckpointsAlone() throws Exception {
        try (ConnectorLauncher launcher = launcher()) {
            // With no filters, the first scan pushes all five files, and the second pushes none
            // because nothing changed.
            assertEquals(5, launcher.scan(null).previousScan.pushedObjects);
            assertEquals(0, launcher.scan(null).previousScan.pushedObjects);
            // force-rescan ends by clearing its checkpoints by prefix; here on the V4A client
            com.dalvaza.papi.helper.PushAPI v4a = new com.dalvaza.papi.helper.http.V4A.HttpPushAPI(com.dalvaza.papi.helper.Protocol.HTTP,
                "127.0.0.1", "" + server.getPort(), "files", null, null, null, java.util.Collections.singletonMap("indexUnit", "iu0"));
            // startScan and stopScan frame the direct scan call so that its counts appear in
            // previousScan, as they do for launcher.scan.
            com.dalvaza.papi.framework.connectors.ConnectorState state = launcher.getConnector().getState();
            state.startScan();
            launcher.getConnector().scan(new com.dalvaza.papi.framework.connectors.CountingPushAPI(v4a, state), "force-rescan", null);
            state.stopScan();
            assertEquals(5, state.previousScan.pushedObjects);
            // The force-rescan checkpoint is empty after the scan.
            assertTrue(com.google.common.base.Strings.isNullOrEmpty(v4a.getCheckpoint("force_rescan_update_end")));
            // A later incremental scan still pushes nothing, so the forced scan left the
            // incremental checkpoints as they were.
            assertEquals(0, launcher.scan(null).previousScan.pushedObjects);
        }
    }

    @Test
    public void incrementalScanPushesOnlyChangesAndDeletesRemovedFiles() throws Exception {
        try (ConnectorLauncher launcher = launcher()) {
            launcher.scan(null);
            File a = write("a.txt", "hello again");
            // Moving the modification time 10 s forward makes the rewrite newer than what the
            // first scan recorded, even if both writes fall on the same timestamp.
            a.setLastModified(a.lastModified() + 10000);
            write("new.txt", "new");
            new File(root, "sub/b.html").delete();
            com.dalvaza.papi.framework.connectors.ConnectorState state = launcher.scan(null);
            // a.txt and new.txt are pushed, and sub/b.html is deleted.
            assertEquals(2, state.previousScan.pushedObjects);
            assertEquals(1, state.previousScan.deletedObjects);
        }
        // Read after the launcher is closed; the other four files remain, together with new.txt.
        assertEquals(uris("a.txt", "big.log", "d.bin", "new.txt", "skip/c.txt"), store().documents.keySet());
        assertEquals("hello again", new String(doc("a.txt").parts.get("master"), StandardCharsets.UTF_8));
    }

    /**
     * Rewrites the whole archive from name/content pairs, so entries left out disappear.
     */
    private void zip(File zip, String... namesAndContents) throws Exception {
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new java.util.zip.ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    public void changedZipKeepsItsItemsAndLosesTheRemovedOne() throws Exception {
        File zip = new File(root, "z.zip");
        zip(zip, "e1.txt", "one", "e2.txt", "two", "e3.txt", "three");
        // With containers enabled, each zip entry is pushed as its own document under the zip's
        // URI.
        try (ConnectorLauncher launcher = launcher("EnableContainers", "true")) {
            launcher.scan(null);
            // The second archive drops e3.txt and changes e2.txt.
            zip(zip, "e1.txt", "one", "e2.txt", "TWO");
            zip.setLastModified(zip.lastModified() + 10000);
            launcher.scan(null);
        }
        String zipUri = uri("z.zip");
        // Item URIs are built with the connector's own helper and the text/plain mime, so they
        // match what was pushed.
        String e1 = com.dalvaza.papi.framework.connectors.container.ConnectorContainersCommon.getContainerItemUri(zipUri, "e1.txt", "text/plain");
        String e2 = com.dalvaza.papi.framework.connectors.container.ConnectorContainersCommon.getContainerItemUri(zipUri, "e2.txt", "text/plain");
        Set<String> items = new TreeSet<String>(store().documents.keySet());
        // Keeps only the zip's items.
        items.removeIf(u -> !u.startsWith(zipUri + "/"));
        assertEquals(new TreeSet<String>(Arrays.asList(e1, e2)), items);
        assertEquals("TWO", new String(store().documents.get(e2).parts.get("master"), StandardCharsets.UTF_8));
    }

    @Test
    public void fetchReturnsTheFileAndRefusesPathsOutsideTheRoots() throws Exception {
        try (ConnectorLauncher launcher = launcher()) {
            Document fetched = launcher.fetch(uri("sub/b.html"));
            assertEquals("b.html", meta(fetched, "file_name"));
            assertEquals("<html>b</html>", IOUtils.toString(fetched.getPartContainer().getList().get(0).getStream(), StandardCharsets.UTF_8));
            try {
                // other.txt sits in the parent of the configured root, and the fetch must throw
                // SecurityException before anything is read; the file does not even exist.
                launcher.fetch("/" + URLEncoder.encode(tmp.getRoot().getAbsolutePath(), "utf-8") + "/other.txt");
                fail("fetched outside the roots");
            } catch (SecurityException expected) {
            }
        }
    }

    @Test
    public void checkConnectivityReportsARootThatWentAway() throws Exception {
        try (ConnectorLauncher launcher = launcher()) {
            // The introspection query is named by its class and takes an empty parameter map.
            String query = "com.dalvaza.papi.framework.connectors.introspection.CheckConnectivity";
            assertTrue(((com.dalvaza.papi.framework.connectors.introspection.CheckConnectivity.Answer) launcher.introspect(query, new LinkedHashMap<String, String>())).isOk());
            org.apache.commons.io.FileUtils.deleteDirectory(root);
            com.dalvaza.papi.framework.connectors.introspection.CheckConnectivity.Answer answer =
                (com.dalvaza.papi.framework.connectors.introspection.CheckConnectivity.Answer) launcher.introspect(query, new LinkedHashMap<String, String>());
            assertEquals(false, answer.isOk());
            // The error names the missing root by its absolute path, in this exact wording.
            assertEquals(Arrays.asList("root path does not exist: " + root.getAbsolutePath()), Arrays.asList(answer.getErrors()));
        }
    }

    @Test
    public void configWithoutRootPathFailsTheConfigCheck() throws Exception {
        // No root path is configured, so the launcher constructor is expected to throw; close runs
        // only if it does not.
        Map<String, String> s = new LinkedHashMap<String, String>();
        s.put("connector", FilesystemConnector.class.getName());
        s.put("name", "files");
        s.put("config.FileExtensions", "txt");
        try {
            new ConnectorLauncher(s, System.out).close();
            fail("config without root path accepted");
        } catch (com.dalvaza.config.bean.MandatoryKeyMissingException e) {
            assertEquals("[RootPaths] missing root path(s)", e.getMessage());
        }
    }
}
