package com.dalvaza.papi.connectors.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvaza.cloudview.consolidationapi.PushAPITransformationHelpers;
import com.dalvaza.connector.InterConnectorService;
import com.dalvaza.connectors.server.ConnectorLauncher;
import com.dalvaza.papi.connectors.filesystem.interconnector.FileSystemQuery;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.EnumerationMode;
import com.dalvaza.papi.helper.SyncedEntry;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file backends other than local folders, each scanning src/test/resources/fstree (the tree
 * .ci/samba.sh shares as smb://127.0.0.1/papi) into the fake pipe: the same documents as a local
 * scan, a fetch, and a wrong credential.
 */
public class FilesystemBackendsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final File TREE = new File("src/test/resources/fstree").getAbsoluteFile();

    private static ConnectorLauncher launcher(String root, String... config) throws Exception {
        Map<String, String> s = new LinkedHashMap<String, String>();
        s.put("connector", FilesystemConnector.class.getName());
        s.put("name", "files");
        s.put("pipe.0", "com.dalvaza.papi.helper.pipe.fake.FakePushAPI");
        s.put("config.FilesystemRootPaths.0.RootKey", root);
        s.put("config.FilesystemRootPaths.0.Folder", "true");
        for (int i = 0; i < config.length; i += 2) {
            s.put("config.FilesystemRootPaths.0.ConnectivityConfig.0." + config[i], config[i + 1]);
        }
        return new ConnectorLauncher(s, System.out);
    }

    /** Scans the root, then fetches every document it pushed: path under the root to content. */
    private static Map<String, String> scan(String root, String... config) throws Exception {
        Map<String, String> docs = new TreeMap<String, String>();
        try (ConnectorLauncher launcher = launcher(root, config)) {
            long pushed = launcher.scan(null).previousScan.pushedObjects;
            String rootUri = "/" + URLEncoder.encode(root, "utf-8");
            for (SyncedEntry e : launcher.buildPushAPI().enumerateSyncedEntries(rootUri, EnumerationMode.RECURSIVE_DOCUMENTS)) {
                Document d = launcher.fetch(e.getUri());
                docs.put(e.getUri().substring(rootUri.length() + 1),
                        IOUtils.toString(d.getPartContainer().getList().get(0).getStream(), StandardCharsets.UTF_8));
            }
            assertEquals(pushed, (long) docs.size());
        }
        return docs;
    }

    private static void assertFails(String message, String root, String... config) throws Exception {
        try (ConnectorLauncher launcher = launcher(root, config)) {
            launcher.scan(null);
            fail("scan with a wrong credential succeeded");
        } catch (Exception e) {
            String all = "";
            for (Throwable t = e; t != null; t = t.getCause()) all += t + "\n";
            assertTrue(all, all.contains(message));
        }
    }

    @Test
    public void smbShareScansLikeTheLocalTree() throws Exception {
        String smb = SmbFileWrapperConfig.class.getName();
        Map<String, String> local = scan(TREE.getPath());
        assertEquals(4, local.size());
        assertEquals(local, scan("smb://127.0.0.1/papi", "ComponentClassName", smb,
                "Authentication.Username", "papitest", "Authentication.Password", "papitest-pw"));
        assertFails("Logon failure", "smb://127.0.0.1/papi", "ComponentClassName", smb,
                "Authentication.Username", "papitest", "Authentication.Password", "wrong");
    }

    @Test
    public void cephfsRootScansLikeTheLocalTree() throws Exception {
        File keyring = tmp.newFile("ceph.keyring");
        Files.write(keyring.toPath(), "[client.papi]\n\tkey = c2VjcmV0\n".getBytes(StandardCharsets.UTF_8));
        System.setProperty("ceph.standin.keyring", keyring.getPath());
        try {
            String ceph = CephFsFileWrapperConfig.class.getName();
            // first: a mount, once made, is shared by the root's later scans
            assertFails("permission denied", "cephfs://127.0.0.1" + TREE.getPath(), "ComponentClassName", ceph,
                    "Authentication.Username", "papi", "Authentication.Password", "d3Jvbmc=");
            assertEquals(scan(TREE.getPath()), scan("cephfs://127.0.0.1" + TREE.getPath(), "ComponentClassName", ceph,
                    "Authentication.Username", "papi", "Authentication.Password", "c2VjcmV0"));
        } finally {
            System.clearProperty("ceph.standin.keyring");
        }
    }

    @Test
    public void platformUrlRootResolvesAndScans() throws Exception {
        assertEquals(scan(TREE.getPath()), scan("file://" + TREE.getPath()));
    }

    @Test
    public void pluginBackendIsUsedForItsScheme() throws Exception {
        int before = MirrorBackendPlugin.built.get();
        assertEquals(scan(TREE.getPath()), scan("mirror:" + TREE.getPath()));
        assertTrue(MirrorBackendPlugin.built.get() > before);
    }

    @Test
    public void interconnectorQueryIsScannedAsAChildOfItsSenderAndItsDeletionDeletesIt() throws Exception {
        File queried = tmp.newFile("queried.txt");
        Files.write(queried.toPath(), "asked for".getBytes(StandardCharsets.UTF_8));
        String uri = "/" + URLEncoder.encode(queried.getPath(), "utf-8");
        Map<String, String> s = new LinkedHashMap<String, String>();
        s.put("connector", FilesystemConnector.class.getName());
        s.put("name", "files");
        s.put("pipe.0", "com.dalvaza.papi.helper.pipe.fake.FakePushAPI");
        s.put("pipe.1", RecordingPushAPI.class.getName());
        s.put("config.FilesystemRootPaths.0.RootKey", TREE.getPath());
        s.put("config.InterconnectorServerInstanceName", "ics0");
        RecordingPushAPI.documents.clear();
        try (ConnectorLauncher launcher = new ConnectorLauncher(s, System.out)) {
            InterConnectorService service = ((FilesystemConnector<?>) launcher.getConnector()).getInterconnectorService();
            service.send("cp1", new FileSystemQuery(queried.getPath()), "/sender/item");
            assertEquals(5, launcher.scan(null).previousScan.pushedObjects);
            Document child = null;
            for (Document d : RecordingPushAPI.documents) {
                if (d.getUri().equals(uri)) child = d;
            }
            assertEquals("child", child.getDirectiveContainer().getValues(PushAPITransformationHelpers.TYPE).get(0));
            assertEquals(Arrays.asList("/sender/item_REL\u0007relation"),
                    child.getDirectiveContainer().getValues(PushAPITransformationHelpers.UNMANAGED_DOCUMENTS));
            assertEquals(Arrays.asList("/sender/item_REL\u0007rel\u0007" + uri),
                    child.getDirectiveContainer().getValues(PushAPITransformationHelpers.ARCS_FROM));

            service.sendDeleted("cp2", new FileSystemQuery(queried.getPath()));
            assertEquals(1, launcher.scan(null).previousScan.deletedObjects);
            assertEquals(Arrays.asList("cp1", "cp2"), service.getEndedQueryJobs());
        }
    }
}
