/*
 * Tests ConnectorContainerHelper and ConnectorContainersCommon on zip archives held by an
 * in-memory connector. A scan pushes the archive, each of its entries and each entry of a nested
 * archive, under URIs built by getContainerItemUri. A fetch of an item URI opens the archives
 * again to return that one entry. Other tests parse such URIs back into a root and segments, and
 * rescan a changed archive to check that the items of its unchanged nested archive still exist.
 */
package com.dalvaza.papi.framework.connectors.container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalvaza.papi.framework.connectors.container.ConnectorContainerHelper.ContainerConnectorTarget;
import com.dalvaza.papi.framework.connectors.container.ConnectorContainerHelper.ContainerPushAPI;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PartContainer;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.pipe.fake.FakePushAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.junit.Test;

public class ConnectorContainerHelperTest {

    /** A connector whose documents are held in memory; the helper expands the archives among them. */
    static class MemoryConnector implements ContainerConnectorTarget {
        /**
         * Documents by URI in insertion order; each must hold at least one part, because
         * fetchInternal reads the first.
         */
        final Map<String, Document> documents = new LinkedHashMap<String, Document>();

        public Logger getLogger() { return Logger.getLogger(MemoryConnector.class); }
        /**
         * Returns a new Document with the same URI and stamp and a new Part carrying the first
         * part's bytes and file name, with no metas; an unknown URI throws IOException.
         */
        public Document fetchInternal(String uri, String[] securityTokens, boolean securityCheck) throws Exception {
            Document d = documents.get(uri);
            if (d == null) throw new IOException("no such document: " + uri);
            Part stored = d.getPartContainer().getList().get(0);
            Part part = new Part(stored.getBytes());
            part.setFileName(stored.getFileName());
            Document copy = new Document(uri, d.getStamp());
            copy.addPart(part);
            return copy;
        }
        public MetaContainer getDocumentSecurityTokensInternal(String uri) { return new MetaContainer(); }
        /**
         * Pushes every held document through the helper's ContainerPushAPI as fetchInternal
         * returns it.
         */
        public void scanInternal(ContainerPushAPI papi, String scanMode, Object scanModeConfig) throws Exception {
            for (String uri : documents.keySet()) papi.addDocument(fetchInternal(uri, null, false));
        }
        public Document buildDocument(String uri, String stamp, PartContainer pc, MetaContainer mc) {
            return new Document(uri, stamp, pc, mc);
        }
        public void checkAbortingOperation() { }
        public void selfAbortScan(String reason) { }
        /**
         * The public fetch and scan throw, so the tests pass only if the helper goes through the
         * Internal methods.
         */
        public Document fetch(String uri, String[] metas, boolean content) { throw new UnsupportedOperationException(); }
        public MetaContainer getDocumentSecurityTokens(String uri) { return new MetaContainer(); }
        public void scan(PushAPI feeder, String mode, Object collection) { throw new UnsupportedOperationException(); }
        public void onScanAborted() { }
        public void onScanSuspended() { }
        public void onScanResumed() { }
    }

    /**
     * Arguments alternate between entry name and content, where content is a byte[], such as an
     * inner zip, or a String written as UTF-8.
     */
    static byte[] zip(Object... namesAndContents) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zos.putNextEntry(new ZipEntry((String) namesAndContents[i]));
                Object content = namesAndContents[i + 1];
                zos.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        // Read after the try block, once closing the ZipOutputStream has finished the archive.
        return out.toByteArray();
    }

    static String text(Document d) {
        // Text of the first part, so the document must have one.
        return new String(d.getPartContainer().getList().get(0).getBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void scanExpandsNestedZipIntoItemsThatFetchBack() throws Exception {
        final String root = "mem:/data/a.zip";
        MemoryConnector connector = new MemoryConnector();
        // a.zip holds docs/hello.txt and inner.zip, and inner.zip holds deep.txt.
        Part zipPart = new Part(zip("docs/hello.txt", "hello", "inner.zip", zip("deep.txt", "deep")));
        zipPart.setFileName("a.zip");
        Document zipDoc = new Document(root, "1");
        zipDoc.addPart(zipPart);
        connector.documents.put(root, zipDoc);

        final Map<String, Document> pushed = new LinkedHashMap<String, Document>();
        PushAPI papi = new FakePushAPI() {
            @Override
            public void addDocument(Document document) throws PushAPIException {
                pushed.put(document.getUri(), document);
                super.addDocument(document);
            }
        };
        ConnectorContainerHelper helper = new ConnectorContainerHelper(connector);
        helper.scan(papi, "full", null);

        // Item URIs combine the container URI, the entry path and a MIME type; deep is built under
        // inner, not under root.
        String hello = ConnectorContainersCommon.getContainerItemUri(root, "docs/hello.txt", "text/plain");
        String inner = ConnectorContainersCommon.getContainerItemUri(root, "inner.zip", "application/zip");
        String deep = ConnectorContainersCommon.getContainerItemUri(inner, "deep.txt", "text/plain");
        // Four pushes: the root archive, hello.txt, inner.zip and deep.txt, with both archives
        // carrying container stamps.
        assertEquals(4, pushed.size());
        assertEquals("hello", text(pushed.get(hello)));
        assertEquals("deep", text(pushed.get(deep)));
        assertTrue(ConnectorContainersCommon.isContainerStamp(pushed.get(inner).getStamp()));
        assertTrue(ConnectorContainersCommon.isContainerStamp(pushed.get(root).getStamp()));
        // FakePushAPI also records the pushed items, so their status can be read back.
        assertTrue(papi.getDocumentStatus(deep).isExist());

        // deep is fetched through two levels of archive, starting from the root document.
        Document fetched = helper.fetch(deep, null, false);
        assertEquals(deep, fetched.getUri());
        assertEquals("deep", text(fetched));
    }

    @Test
    public void containerItemUriParsesBackToRootAndIdentifiers() {
        // Both the root and the nested entry name contain a space, and the test expects them back
        // unchanged.
        final String root = "file:/data/a b.zip";
        String item = ConnectorContainersCommon.getContainerItemUri(root, "dir/x.zip", "application/zip");
        // No MIME type is given here, yet the segment below reports text/plain.
        String nested = ConnectorContainersCommon.getContainerItemUri(item, "y z.txt", null);

        assertFalse(ConnectorContainersCommon.isContainerItem(root));
        assertTrue(ConnectorContainersCommon.isContainerItem(nested));
        assertEquals(root, ConnectorContainersCommon.getRootContainerUri(nested));
        String[] segments = ConnectorContainersCommon.getContainerSegments(nested);
        assertNotNull(segments);
        // One segment per level of nesting below the root.
        assertEquals(2, segments.length);
        assertArrayEquals(new String[] {"dir/x.zip", "y z.txt"}, new String[] {
                ConnectorContainersCommon.getContainerIdentifierFromSegment(segments[0]),
                ConnectorContainersCommon.getContainerIdentifierFromSegment(segments[1])});
        assertEquals("application/zip", ConnectorContainersCommon.getContainerMimeFromSegment(segments[0]));
        assertEquals("text/plain", ConnectorContainersCommon.getContainerMimeFromSegment(segments[1]));
        // items sit under their container as under a folder
        assertTrue(nested.startsWith(item + "/"));
    }

    @Test
    public void aRescanOfAChangedArchiveKeepsTheItemsOfItsNestedArchive() throws Exception {
        final String root = "mem:/data/a.zip";
        MemoryConnector connector = new MemoryConnector();
        PushAPI papi = new FakePushAPI();
        ConnectorContainerHelper helper = new ConnectorContainerHelper(connector);
        // Two full scans of the same root with stamps 1 and 2; only hello.txt differs, and
        // inner.zip is identical both times.
        for (String stamp : new String[] { "1", "2" }) {
            Part zipPart = new Part(zip("hello.txt", "hello " + stamp, "inner.zip", zip("deep.txt", "deep")));
            zipPart.setFileName("a.zip");
            Document zipDoc = new Document(root, stamp);
            zipDoc.addPart(zipPart);
            connector.documents.put(root, zipDoc);
            helper.scan(papi, "full", null);
        }
        String inner = ConnectorContainersCommon.getContainerItemUri(root, "inner.zip", "application/zip");
        String deep = ConnectorContainersCommon.getContainerItemUri(inner, "deep.txt", "text/plain");
        // After the second scan, inner and deep must still exist in the FakePushAPI.
        assertTrue(papi.getDocumentStatus(inner).isExist());
        assertTrue(papi.getDocumentStatus(deep).isExist());
    }
}
