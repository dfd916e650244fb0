package com.dalvaza.papi.connectors.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.dalvaza.papi.connectors.ldap.config.LDAPAttrConfig;
import com.dalvaza.papi.connectors.ldap.config.LDAPClassConfig;
import com.dalvaza.papi.framework.connectors.introspection.CheckConnectivity;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.EnumerationMode;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.SyncedEntry;
import com.dalvaza.papi.helper.pipe.fake.FakePushAPI;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Scans, fetches and checks connectivity against an in-memory directory on loopback, once per
 * connection back end.
 */
public class LDAPConnectorTest {
    static final String BASE = "dc=example,dc=com";
    InMemoryDirectoryServer server;

    /**
     * Keeps what was pushed, uri to metas as "name=value" lines, and the checkpoints by name; it
     * lists the pushed uris as they were given.
     */
    static class RecordingPushAPI extends FakePushAPI {
        final Map<String, List<String>> docs = new TreeMap<String, List<String>>();
        final Map<String, String> checkpoints = new HashMap<String, String>();
        @Override
        public void addDocument(Document document) throws PushAPIException {
            List<String> metas = new ArrayList<String>();
            for (Meta m : document.getMetaContainer()) metas.add(m.getName() + "=" + m.getValue());
            docs.put(document.getUri(), metas);
        }
        @Override
        public void deleteDocumentList(String[] uris) {
            for (String uri : uris) docs.remove(uri);
        }
        @Override
        public Iterable<SyncedEntry> enumerateSyncedEntries(String rootPath, EnumerationMode mode) {
            List<SyncedEntry> res = new ArrayList<SyncedEntry>();
            for (String uri : docs.keySet()) res.add(new SyncedEntry(uri, "", false, null));
            return res;
        }
        @Override
        public BigInteger setCheckpoint(String value, String name, boolean sync) {
            checkpoints.put(name, value);
            return BigInteger.ONE;
        }
        @Override
        public String getCheckpoint(String name) {
            return checkpoints.get(name);
        }
    }

    @Before
    public void startServer() throws Exception {
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(BASE);
        cfg.addAdditionalBindCredentials("cn=Directory Manager", "secret");
        // The connector keeps the port in a short: take a free one below 32768.
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = s.getLocalPort(); }
        if (port > Short.MAX_VALUE) port = 20000 + port % 10000;
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
        server = new InMemoryDirectoryServer(cfg);
        server.importFromLDIF(true, getClass().getResource("/ldap/directory.ldif").getPath());
        server.startListening();
    }

    @After
    public void stopServer() {
        server.shutDown(true);
    }

    LDAPConnectorConfig config(String backend, String password) {
        LDAPConnectorConfig c = new LDAPConnectorConfig();
        c.setHost("127.0.0.1");
        c.setPort((short) server.getListenPort());
        c.setUsername("cn=Directory Manager");
        c.setPassword(password);
        c.setBase(BASE);
        c.setCreateAttr("createTimestamp");
        c.setModifAttr("modifyTimestamp");
        c.setMainConnectionFactoryClass(backend);
        c.setFollowConnectionFactoryClass(backend);
        // users: cn and mail as metas, and through groups whose member is the user's DN, the
        // groups' names as security tokens
        LDAPClassConfig user = classConfig("user", "inetOrgPerson",
            attr("cn", "name", null, null), attr("mail", "mail", null, null), attr(null, null, "group", "member"));
        LDAPClassConfig group = classConfig("group", "groupOfNames", attr("cn", "security", null, null));
        c.setClassConfig(new LDAPClassConfig[] { user, group });
        return c;
    }

    static LDAPClassConfig classConfig(String name, String clazz, LDAPAttrConfig... attrs) {
        LDAPClassConfig c = new LDAPClassConfig();
        c.setName(name);
        c.setClazz(clazz);
        c.setPrefetch(false);
        c.setAttrConfig(attrs);
        return c;
    }

    static LDAPAttrConfig attr(String name, String meta, String clazz, String join) {
        LDAPAttrConfig a = new LDAPAttrConfig();
        a.setName(name);
        a.setMetaName(meta);
        a.setClazz(clazz);
        a.setJoinAttribute(join);
        return a;
    }

    void scanFetchAndCheck(String backend) throws Exception {
        LDAPConnectorConfig config = config(backend, "secret");
        RecordingPushAPI papi = new RecordingPushAPI();
        LDAPConnector connector = new LDAPConnector(papi, config);
        connector.scan(papi, LDAPConnector.ADVANCED_SCAN, new AdvancedScanConfig());

        assertEquals(5, papi.docs.size());
        String alice = connector.encodeURI(connector.toUri("uid=alice,ou=people," + BASE, "user"));
        List<String> metas = papi.docs.get(alice);
        assertTrue(metas.toString(), metas.containsAll(java.util.Arrays.asList(
            "class=user", "name=Alice Martin", "mail=alice@example.com", "security=staff", "security=admins")));
        assertFalse(papi.docs.get(alice.replace("alice", "carol")).toString().contains("security="));

        String page = new String(connector.fetch(alice).getPartContainer().iterator().next().getBytes(), "UTF-8");
        assertTrue(page, page.contains("Alice Martin") && page.contains("uid=alice,ou=people," + BASE));

        // incremental advanced scan: a deleted entry leaves the index, a changed one is pushed again
        server.delete("uid=bob,ou=people," + BASE);
        server.modify("dn: uid=carol,ou=people," + BASE, "changetype: modify", "replace: mail", "mail: c.petit@example.com");
        connector.scan(papi, LDAPConnector.ADVANCED_SCAN, new AdvancedScanConfig());
        assertEquals(4, papi.docs.size());
        assertNull(papi.docs.get(alice.replace("alice", "bob")));
        assertTrue(papi.docs.get(alice.replace("alice", "carol")).contains("mail=c.petit@example.com"));

        CheckConnectivity.Answer ok = (CheckConnectivity.Answer) new LDAPConnectorIntrospector().execute(config, new CheckConnectivity());
        assertTrue(ok.isOk());
        CheckConnectivity.Answer ko = (CheckConnectivity.Answer) new LDAPConnectorIntrospector().execute(config(backend, "wrong"), new CheckConnectivity());
        assertFalse(ko.isOk());
        assertTrue(ko.getErrors()[0], ko.getErrors()[0].startsWith("could not connect to LDAP server"));
    }

    @Test
    public void namingBackEnd() throws Exception {
        scanFetchAndCheck("naming");
    }

    @Test
    public void legacyBackEnd() throws Exception {
        scanFetchAndCheck("legacy");
    }
}
