/*
 * Each test starts an UnboundID in-memory directory on the loopback address, loaded from the
 * /ldap/directory.ldif resource, and shuts it down afterwards. The test then runs the LDAP
 * connector through ConnectorLauncher with a flat settings map. Every push goes into
 * RecordingPushAPI, whose maps of uri to metas and of checkpoints let the asserts read what a scan
 * left behind. scanFetchAndCheck is shared by the naming and legacy back ends: a full advanced
 * scan, a fetch, an incremental scan after deleting and changing entries, and connectivity checks
 * with the right and a wrong password. Separate tests cover SSL and StartTLS with a self-signed
 * certificate, and the IgnoreCase option.
 */
package com.dalvaza.papi.connectors.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.dalvaza.connectors.server.ConnectorLauncher;
import com.dalvaza.papi.framework.connectors.ConnectorState;
import com.dalvaza.papi.framework.connectors.introspection.CheckConnectivity;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.EnumerationMode;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.SyncedEntry;
import com.dalvaza.papi.helper.pipe.fake.FakePushAPI;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.SelfSignedCertificateGenerator;
import com.unboundid.util.ObjectPair;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

/**
 * Runs the connector through the launcher against an in-memory directory on loopback, once per
 * connection back end: scans, fetches and checks connectivity.
 */
public class LDAPConnectorTest {
    /**
     * Base DN of the in-memory directory and also the connector's Base setting, so the scans
     * search where the fixture entries were imported.
     */
    static final String BASE = "dc=example,dc=com";
    /**
     * Introspection name passed to launcher.introspect to run the connectivity check.
     */
    static final String CHECK = CheckConnectivity.class.getName();
    /**
     * Started before each test and shut down after it; settings reads its listen port.
     */
    InMemoryDirectoryServer server;

    /**
     * Push API pipe keeping what was pushed (uri to "name=value" metas) and the checkpoints by
     * name; it lists the pushed uris as they were given.
     */
    public static class RecordingPushAPI extends FakePushAPI {
        /**
         * Latest metas per uri, each as "name=value"; being a TreeMap, enumerateSyncedEntries
         * lists the uris in sorted order.
         */
        final Map<String, List<String>> docs = new TreeMap<String, List<String>>();
        /**
         * Checkpoints by name; a later value for the same name replaces the earlier one.
         */
        final Map<String, String> checkpoints = new HashMap<String, String>();

        /**
         * Pipe factory: it ignores the parent, keys and values and returns a fresh recorder with
         * empty maps.
         */
        public static PushAPI createPushAPIPlugin(PushAPI papi, String[] keys, String[] values) {
            return new RecordingPushAPI();
        }
        @Override
        public void addDocument(Document document) {
            // Metas keep the container's order; pushing the same uri again replaces the whole
            // list, so asserts see only the latest metas.
            List<String> metas = new ArrayList<String>();
            for (Meta m : document.getMetaContainer()) metas.add(m.getName() + "=" + m.getValue());
            docs.put(document.getUri(), metas);
        }
        @Override
        public void deleteDocumentList(String[] uris) {
            // Uris that were never pushed are skipped without error.
            for (String uri : uris) docs.remove(uri);
        }
        @Override
        public Iterable<SyncedEntry> enumerateSyncedEntries(String rootPath, EnumerationMode mode) {
            List<SyncedEntry> res = new ArrayList<SyncedEntry>();
            // Every recorded uri is listed whatever rootPath and mode ask for, each with the same
            // fixed fields.
            for (String uri : docs.keySet()) res.add(new SyncedEntry(uri, "", false, null));
            return res;
        }
        @Override
        public BigInteger setCheckpoint(String value, String name, boolean sync) {
            // The sync flag is ignored.
            checkpoints.put(name, value);
            // Answers one whatever was stored.
            return BigInteger.ONE;
        }
        @Override
        public String getCheckpoint(String name) {
            // Null for a name that was never set.
            return checkpoints.get(name);
        }
    }

    @Before
    public void startServer() throws Exception {
        // Holds entries under BASE only; the extra bind credentials are the ones settings passes
        // as Username and Password, so "secret" binds and the wrong password does not.
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(BASE);
        cfg.addAdditionalBindCredentials("cn=Directory Manager", "secret");
        // Plain LDAP listener on loopback; freePort keeps the port small enough for the connector.
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), freePort(), null));
        server = new InMemoryDirectoryServer(cfg);
        // true clears the directory before loading the LDIF fixture from the test classpath.
        server.importFromLDIF(true, getClass().getResource("/ldap/directory.ldif").getPath());
        server.startListening();
    }

    /** The connector keeps the port in a short: a free one below 32768. */
    static int freePort() throws Exception {
        // The OS picks an ephemeral port; one above 32767 is folded into 20000 to 29999, e.g.
        // 50123 becomes 20000 + 123 = 20123.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort() > Short.MAX_VALUE ? 20000 + s.getLocalPort() % 10000 : s.getLocalPort();
        }
    }

    @After
    public void stopServer() {
        // true also closes any client connections still open, not just the listener.
        server.shutDown(true);
    }

    /**
     * Users with cn and mail as metas and, through the groups whose member is the user's DN, the
     * groups' names as security tokens; groups with their name as security token.
     */
    Map<String, String> settings(String backend, String password) {
        Map<String, String> s = new LinkedHashMap<String, String>();
        // Top-level keys name the connector class, the instance name and the single pipe;
        // everything else goes under "config.".
        s.put("connector", LDAPConnector.class.getName());
        s.put("name", "ldap");
        s.put("pipe.0", RecordingPushAPI.class.getName());
        // Key and value pairs: ClassConfig.0 maps inetOrgPerson entries to class user with cn as
        // name and mail as mail, and its attribute 2 joins to class group through the member
        // attribute; ClassConfig.1 maps groupOfNames with cn as security. Both connection factory
        // settings take the same back end.
        String[] kv = {
            "Host", "127.0.0.1", "Port", "" + server.getListenPort(), "Username", "cn=Directory Manager",
            "Password", password, "Base", BASE, "CreateAttr", "createTimestamp", "ModifAttr", "modifyTimestamp",
            "MainConnectionFactoryClass", backend, "FollowConnectionFactoryClass", backend,
            "ClassConfig.0.Name", "user", "ClassConfig.0.Clazz", "inetOrgPerson",
            "ClassConfig.0.AttrConfig.0.Name", "cn", "ClassConfig.0.AttrConfig.0.MetaName", "name",
            "ClassConfig.0.AttrConfig.1.Name", "mail", "ClassConfig.0.AttrConfig.1.MetaName", "mail",
            "ClassConfig.0.AttrConfig.2.Clazz", "group", "ClassConfig.0.AttrConfig.2.JoinAttribute", "member",
            "ClassConfig.1.Name", "group", "ClassConfig.1.Clazz", "groupOfNames",
            "ClassConfig.1.AttrConfig.0.Name", "cn", "ClassConfig.1.AttrConfig.0.MetaName", "security" };
        // Steps by two, so the array must keep an even length; each key gets the "config." prefix,
        // e.g. "Host" becomes "config.Host".
        for (int i = 0; i < kv.length; i += 2) s.put("config." + kv[i], kv[i + 1]);
        // Both classes, 0 and 1, turn prefetch off and cache on.
        for (String c : new String[] { "0", "1" }) {
            s.put("config.ClassConfig." + c + ".Prefetch", "false");
            s.put("config.ClassConfig." + c + ".Cache", "true");
        }
        return s;
    }

    void scanFetchAndCheck(String backend) throws Exception {
        String mode = LDAPConnector.ADVANCED_SCAN;
        // the directory's times are to the second: the first scan starts in a later second than the import
        Thread.sleep(1010 - System.currentTimeMillis() % 1000);
        // The first launcher uses the right password for the scans, the fetch and a passing check;
        // it closes before the second opens with a wrong one.
        try (ConnectorLauncher launcher = new ConnectorLauncher(settings(backend, "secret"), System.out)) {
            // The first scan is full, so every matching fixture entry is pushed: five documents.
            assertEquals(5, launcher.scan(mode).previousScan.pushedObjects);
            // The asserts read the recorder's map directly.
            Map<String, List<String>> docs = ((RecordingPushAPI) launcher.buildPushAPI()).docs;
            // Alice's document uri as built from class user and her DN; carol's and bob's are
            // derived by swapping the uid.
            String alice = "user%3Auid%253Dalice%252Cou%253Dpeople%252Cdc%253Dexample%252Cdc%253Dcom";
            // Alice gets both mapped metas plus one security value per group whose member is her
            // DN: staff and admins.
            assertTrue(docs.get(alice).toString(), docs.get(alice).containsAll(Arrays.asList(
                "class=user", "name=Alice Martin", "mail=alice@example.com", "security=staff", "security=admins")));
            String carol = alice.replace("alice", "carol");
            // Carol's document exists but has no security meta, so no group lists her as a member.
            assertFalse(docs.get(carol).toString().contains("security="));

            // The first part of the fetched document, decoded as UTF-8, must show alice's name and
            // her full DN.
            String page = new String(launcher.fetch(alice).getPartContainer().iterator().next().getBytes(), "UTF-8");
            assertTrue(page, page.contains("Alice Martin") && page.contains("uid=alice,ou=people," + BASE));

            // incremental advanced scan: a deleted entry leaves the index, a changed one is pushed again
            server.delete("uid=bob,ou=people," + BASE);
            // Replacing carol's mail moves her entry's modifyTimestamp past the first scan.
            server.modify("dn: uid=carol,ou=people," + BASE, "changetype: modify", "replace: mail", "mail: c.petit@example.com");
            // Adds a second cn to admins, which changes the group and, through the join, the
            // security metas of its members.
            server.modify("dn: cn=admins,ou=groups," + BASE, "changetype: modify", "add: cn", "cn: root");
            // Same mode again, now incremental from the first scan's state.
            ConnectorState state = launcher.scan(mode);
            // Only bob is reported deleted.
            assertEquals(1, state.previousScan.deletedObjects);
            assertNull(docs.get(alice.replace("alice", "bob")));
            assertTrue(docs.get(carol).contains("mail=c.petit@example.com"));
            // the members of a changed group are pushed again with its names
            assertTrue(docs.get(alice).toString(), docs.get(alice).contains("security=root"));

            // With the right password the check passes; an empty parameter map is enough.
            assertTrue(((CheckConnectivity.Answer) launcher.introspect(CHECK, new HashMap<String, String>())).isOk());
        }
        // Same settings with a wrong password, so the bind fails.
        try (ConnectorLauncher launcher = new ConnectorLauncher(settings(backend, "wrong"), System.out)) {
            CheckConnectivity.Answer ko = (CheckConnectivity.Answer) launcher.introspect(CHECK, new HashMap<String, String>());
            assertFalse(ko.isOk());
            // The first error starts with the connector's fixed prefix; the assert message shows
            // it in full on failure.
            assertTrue(ko.getErrors()[0], ko.getErrors()[0].startsWith("could not connect to LDAP server"));
        }
    }

    @Test
    public void namingBackEnd() throws Exception {
        // Runs the shared sequence with the naming back end in the JVM's default time zone.
        scanFetchAndCheck("naming");
    }

    @Test
    public void legacyBackEnd() throws Exception {
        // on a host east of UTC the date filter still reads the directory's UTC times
        TimeZone zone = TimeZone.getDefault();
        // Tokyo is nine hours ahead of UTC, so local and directory times differ; the default zone
        // is global to the JVM.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            scanFetchAndCheck("legacy");
        } finally {
            // Restores the zone even when the sequence fails, so later tests run in the usual
            // zone.
            TimeZone.setDefault(zone);
        }
    }

    /** With IgnoreSSLCert, the naming back end talks SSL and StartTLS to a server whose certificate nobody signed. */
    @Test
    public void namingBackEndIgnoresTheCertificate() throws Exception {
        // Temporary JKS keystore holding a self-signed certificate; the pair gives its file and
        // its password.
        ObjectPair<File, char[]> ks = SelfSignedCertificateGenerator.generateTemporarySelfSignedCertificate("test", "JKS");
        // Key manager only, with no trust manager: the server just presents the certificate.
        SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(ks.getFirst(), ks.getSecond(), "JKS", null), null);
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(BASE);
        cfg.addAdditionalBindCredentials("cn=Directory Manager", "secret");
        InetAddress lo = InetAddress.getLoopbackAddress();
        // Two listeners on separate free ports: "ssl" encrypts from the first byte, while
        // "starttls" starts in plain LDAP and upgrades with the given socket factory.
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ssl", lo, freePort(), ssl.createSSLServerSocketFactory(), null),
            InMemoryListenerConfig.createLDAPConfig("starttls", lo, freePort(), ssl.createSSLSocketFactory()));
        // A server of its own; the one from startServer still runs and stopServer shuts it down.
        InMemoryDirectoryServer tls = new InMemoryDirectoryServer(cfg);
        tls.importFromLDIF(true, getClass().getResource("/ldap/directory.ldif").getPath());
        tls.startListening();
        try {
            // One launcher per encryption mode, pointed at that listener's port by its name.
            for (String encryption : new String[] { "ssl", "starttls" }) {
                Map<String, String> s = settings("naming", "secret");
                s.put("config.Port", "" + tls.getListenPort(encryption));
                s.put("config.Encryption", encryption);
                s.put("config.IgnoreSSLCert", "true");
                try (ConnectorLauncher launcher = new ConnectorLauncher(s, System.out)) {
                    CheckConnectivity.Answer a = (CheckConnectivity.Answer) launcher.introspect(CHECK, new HashMap<String, String>());
                    // On failure, the errors are printed in the assert message.
                    assertTrue(Arrays.toString(a.getErrors()), a.isOk());
                }
            }
        } finally {
            // Stops this server even when an assert fails.
            tls.shutDown(true);
        }
    }

    @Test
    public void ignoreCaseStillFindsTheConfigOfACamelCaseAttribute() throws Exception {
        Map<String, String> s = settings("naming", "secret");
        // Maps objectClass, written in camel case, to meta kind under IgnoreCase; the scan must
        // still find this attribute config.
        s.put("config.IgnoreCase", "true");
        s.put("config.ClassConfig.0.AttrConfig.3.Name", "objectClass");
        s.put("config.ClassConfig.0.AttrConfig.3.MetaName", "kind");
        try (ConnectorLauncher launcher = new ConnectorLauncher(s, System.out)) {
            // Only the pushed documents are checked, not the scan's counts.
            launcher.scan(LDAPConnector.ADVANCED_SCAN);
            Map<String, List<String>> docs = ((RecordingPushAPI) launcher.buildPushAPI()).docs;
            String alice = "user%3Auid%253Dalice%252Cou%253Dpeople%252Cdc%253Dexample%252Cdc%253Dcom";
            // Alice's objectClass values include inetOrgPerson, so that value appears as kind.
            assertTrue(docs.get(alice).toString(), docs.get(alice).contains("kind=inetOrgPerson"));
        }
    }
}
