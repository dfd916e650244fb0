/*
 * Runs the XML connectors end to end. Each test writes XML files into a temporary root, builds a
 * launcher whose config keys define the processor chain, scans into a Push API server started for
 * that test, and then checks the metas and parts stored there. setUp must run before launcher,
 * since the launcher reads the server's port, and tearDown stops the server. values gathers the
 * distinct values of one meta across all stored documents.
 */
package com.dalvaza.papi.connectors.filesystem.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvaza.cloudview.papiserver.ConnectorStore;
import com.dalvaza.cloudview.papiserver.PushAPIServer;
import com.dalvaza.connectors.server.ConnectorLauncher;
import com.dalvaza.papi.connectors.filesystem.xml.config.CustomParameter;
import com.dalvaza.papi.connectors.filesystem.xml.processors.common.PAPIDOMProcessor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The XML connectors on XML files, run through the launcher into the Push API server stand-in. */
public class XMLConnectorLauncherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Fresh for each test, so documents stored by one test never reach another.
     */
    private PushAPIServer server;
    private File root;

    /** A custom processor: adds its parameter as a meta, with the name of the chunk's root element. */
    public static class RootNameProcessor extends PAPIDOMProcessor {
        /**
         * Each custom parameter becomes a meta on the chunk's Push API document, made of its
         * value, a colon and the root element name: parameter kind=chunk on a book chunk gives
         * kind = chunk:book.
         */
        @Override
        public void process(org.w3c.dom.Document domDocument) {
            for (CustomParameter p : getCustomParameters()) {
                getPAPIDocument().getMetaContainer().addMeta(p.getName(), p.getValue() + ":" + domDocument.getDocumentElement().getNodeName());
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed and the actual port is read back with getPort when the launcher is
        // built; the server is set up for the connector name xml, which launcher also uses.
        server = new PushAPIServer(0, Arrays.asList("xml"), null).start();
        root = tmp.newFolder("xml");
        // books.xml holds a library of two books, the input that the split tests turn into two
        // documents.
        Files.write(new File(root, "books.xml").toPath(), ("<?xml version=\"1.0\"?>\n<library>\n"
            + "  <book id=\"1\"><title>Dune</title><author>Herbert</author></book>\n"
            + "  <book id=\"2\"><title>Emma</title><author>Austen</author></book>\n</library>\n").getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Extra arguments come in key/value pairs, and each key gets the config. prefix: ("Split",
     * "true") becomes config.Split=true.
     */
    private ConnectorLauncher launcher(Class<?> connector, String... config) throws Exception {
        Map<String, String> s = new LinkedHashMap<String, String>();
        s.put("connector", connector.getName());
        s.put("name", "xml");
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
     * Being a set, the result hides duplicates: two documents with the same value count once, so
     * callers check sizes separately where that matters.
     */
    private Set<String> values(String meta) {
        Set<String> values = new TreeSet<String>();
        for (ConnectorStore.StoredDocument d : server.connector("xml").documents.values()) {
            for (String[] m : d.metas) {
                if (m[0].equals(meta)) values.add(m[1]);
            }
        }
        return values;
    }

    @Test
    public void processorChainSplitsEachBookIntoADocumentWithItsMetasAndPart() throws Exception {
        File xsl = tmp.newFile("shout.xsl");
        Files.write(xsl.toPath(), ("<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
            + "<xsl:template match=\"/book\"><PAPI_document><PAPI_meta name=\"shout\"><xsl:value-of select=\"upper-case(title)\"/>"
            + "</PAPI_meta></PAPI_document></xsl:template></xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
        // Splitting on /library gives one chunk per book, and the tee hands each chunk to all five
        // branches: the id attribute as bookid, author as writer, the chunk attached as part book,
        // the XSLT's PAPI_meta shout with the title upper-cased, and the custom processor's kind
        // meta.
        try (ConnectorLauncher launcher = launcher(XMLConnector.class, "EntryPointId", "split",
                "XPathSplitProcessors.0.Id", "split", "XPathSplitProcessors.0.XPath", "/library",
                "XPathSplitProcessors.0.ChunkProcessorId", "tee",
                "TeeProcessors.0.Id", "tee", "TeeProcessors.0.FollowingProcessorIds.0", "xpath",
                "TeeProcessors.0.FollowingProcessorIds.1", "elements", "TeeProcessors.0.FollowingProcessorIds.2", "attach",
                "TeeProcessors.0.FollowingProcessorIds.3", "xslt", "TeeProcessors.0.FollowingProcessorIds.4", "custom",
                "XPathProcessors.0.Id", "xpath", "XPathProcessors.0.XPath.0.XPath", "/book/@id", "XPathProcessors.0.XPath.0.Meta", "bookid",
                "XMLElementProcessors.0.Id", "elements", "XMLElementProcessors.0.IncludeElements.0.Element", "author",
                "XMLElementProcessors.0.IncludeElements.0.Meta", "writer",
                "XMLAttachProcessors.0.Id", "attach", "XMLAttachProcessors.0.PartName", "book",
                "XSLTProcessors.0.Id", "xslt", "XSLTProcessors.0.Stylesheet", xsl.getPath(),
                "XSLTProcessors.0.FollowingProcessorIds.0", "papi",
                "PAPIDocumentProcessors.0.Id", "papi",
                "CustomProcessors.0.Id", "custom", "CustomProcessors.0.JavaClass", RootNameProcessor.class.getName(),
                "CustomProcessors.0.CustomParameters.0.Name", "kind", "CustomProcessors.0.CustomParameters.0.Value", "chunk")) {
            // Two pushed objects, one per book rather than one for the file.
            assertEquals(2, launcher.scan(null).previousScan.pushedObjects);
        }
        assertEquals(2, server.connector("xml").documents.size());
        assertEquals(new TreeSet<String>(Arrays.asList("1", "2")), values("bookid"));
        assertEquals(new TreeSet<String>(Arrays.asList("Herbert", "Austen")), values("writer"));
        assertEquals(new TreeSet<String>(Arrays.asList("DUNE", "EMMA")), values("shout"));
        // Both documents carry chunk:book, so the set holds a single value.
        assertEquals(new TreeSet<String>(Arrays.asList("chunk:book")), values("kind"));
        for (ConnectorStore.StoredDocument d : server.connector("xml").documents.values()) {
            // Each book part holds the chunk's own XML, title included.
            assertTrue(new String(d.parts.get("book"), StandardCharsets.UTF_8).contains("<title>"));
        }
    }

    @Test
    public void simpleXmlConnectorTranslatesItsConfigIntoTheProcessorChain() throws Exception {
        // The simple connector's flat settings give the same kind of chain: the split, an XPath
        // meta, an element meta, and the whole chunk sent as the xmlbody meta.
        try (ConnectorLauncher launcher = launcher(SimpleXMLConnector.class, "Split", "true",
                "XPaths.0.XPath", "/book/title", "XPaths.0.Meta", "title",
                "IncludeElements.0.Element", "author", "IncludeElements.0.Meta", "writer", "SendXMLBodyAsMeta", "true")) {
            assertEquals(2, launcher.scan(null).previousScan.pushedObjects);
        }
        assertEquals(new TreeSet<String>(Arrays.asList("Dune", "Emma")), values("title"));
        assertEquals(new TreeSet<String>(Arrays.asList("Herbert", "Austen")), values("writer"));
        for (String body : values("xmlbody")) {
            assertTrue(body, body.contains("<book id="));
        }
        // Two distinct bodies, one per book; the set would collapse equal ones.
        assertEquals(2, values("xmlbody").size());
    }

    @Test
    public void incrementalScanReplacesOnlyTheChunksOfChangedFilesAndKeepsSubfolders() throws Exception {
        new File(root, "sub").mkdir();
        Files.write(new File(root, "sub/one.xml").toPath(), "<r><a>1</a></r>".getBytes(StandardCharsets.UTF_8));
        try (ConnectorLauncher launcher = launcher(SimpleXMLConnector.class, "Split", "true",
                "XPaths.0.XPath", "/book/title", "XPaths.0.Meta", "title")) {
            // Three documents: the two books of books.xml and one from sub/one.xml, whose root r
            // is split as well.
            assertEquals(3, launcher.scan(null).previousScan.pushedObjects);
            com.dalvaza.papi.framework.connectors.ConnectorState state = launcher.scan(null);
            // A second scan with nothing changed pushes and deletes nothing.
            assertEquals(0, state.previousScan.pushedObjects);
            assertEquals(0, state.previousScan.deletedObjects);
            File books = new File(root, "books.xml");
            Files.write(books.toPath(), "<library><book id=\"3\"><title>Ulysses</title></book></library>".getBytes(StandardCharsets.UTF_8));
            // The modification time moves ten seconds ahead so that the rewrite is seen as newer
            // than the last scan.
            books.setLastModified(books.lastModified() + 10000);
            state = launcher.scan(null);
            // Only books.xml is processed again: its one new book is pushed and its two old chunks
            // are deleted, while the document of sub/one.xml stays.
            assertEquals(1, state.previousScan.pushedObjects);
            assertEquals(2, state.previousScan.deletedObjects);
        }
        assertEquals(2, server.connector("xml").documents.size());
        // Only Ulysses is listed, since the sub/one.xml document has no book/title to give a title
        // meta.
        assertEquals(new TreeSet<String>(Arrays.asList("Ulysses")), values("title"));
    }

    @Test
    public void aConfigurationErrorEndsTheScanWithItAndDeletesNothing() throws Exception {
        try (ConnectorLauncher launcher = launcher(SimpleXMLConnector.class, "XPaths.0.XPath", "/library/book/title", "XPaths.0.Meta", "title")) {
            // Without Split the whole file is one document, which carries both titles as values of
            // title.
            assertEquals(1, launcher.scan(null).previousScan.pushedObjects);
        }
        File books = new File(root, "books.xml");
        // Bumping the modification time makes the next scan treat books.xml as changed.
        books.setLastModified(books.lastModified() + 10000);
        try (ConnectorLauncher launcher = launcher(SimpleXMLConnector.class, "XPaths.0.XPath", "/library/book/title", "XPaths.0.Meta", "title",
                "Stylesheet", new File(root, "missing.xsl").getPath())) {
            launcher.scan(null);
            fail("the scan ended without the configuration error");
        } catch (com.dalvaza.papi.helper.PushAPIException e) {
            // The missing stylesheet surfaces as this exception when the scan runs.
            assertEquals("Invalid state, cannot process any piece of data", e.getMessage());
        }
        // Dune and Emma are still stored, so the failed scan deleted nothing.
        assertEquals(new TreeSet<String>(Arrays.asList("Dune", "Emma")), values("title"));
    }

    @Test
    public void aConfigurationErrorAfterAStylesheetEndsTheScan() throws Exception {
        File xsl = tmp.newFile("copy.xsl");
        Files.write(xsl.toPath(), ("<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
            + "<xsl:template match=\"/\"><xsl:copy-of select=\".\"/></xsl:template></xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
        // The first stylesheet copies its input unchanged and works; the error comes from the
        // second one, whose file does not exist, and it still ends the scan.
        try (ConnectorLauncher launcher = launcher(XMLConnector.class, "EntryPointId", "x1",
                "XSLTProcessors.0.Id", "x1", "XSLTProcessors.0.Stylesheet", xsl.getPath(), "XSLTProcessors.0.FollowingProcessorIds.0", "x2",
                "XSLTProcessors.1.Id", "x2", "XSLTProcessors.1.Stylesheet", new File(root, "missing.xsl").getPath(),
                "XSLTProcessors.1.FollowingProcessorIds.0", "papi", "PAPIDocumentProcessors.0.Id", "papi")) {
            launcher.scan(null);
            fail("the scan ended without the configuration error");
        } catch (com.dalvaza.papi.helper.PushAPIException e) {
            assertEquals("Invalid state, cannot process any piece of data", e.getMessage());
        }
    }
}
