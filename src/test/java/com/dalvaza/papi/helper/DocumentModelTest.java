/*
 * Tests the document model directly, with no connector or server. A Part built from a byte array
 * and one built from a ContentStream must report the same length and bytes. Metas and parts are
 * removed by name, and forced identifiers stay apart from custom directives.
 */
package com.dalvaza.papi.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvaza.papi.helper.stream.ContentInputStream;
import com.dalvaza.papi.helper.stream.ContentStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class DocumentModelTest {

    @Test
    public void partsReadTheSameFromBytesAndFromStreams() throws Exception {
        final byte[] data = "hello".getBytes(StandardCharsets.UTF_8);
        Part fromBytes = new Part("master", data);
        // The anonymous ContentStream returns a new ByteArrayInputStream on every call, so the
        // content can be read again, and getStreamLength gives the length without reading.
        Part fromStream = new Part("master", new ContentStream() {
            private static final long serialVersionUID = 1L;
            @Override
            public InputStream getStream() { return new ByteArrayInputStream(data); }
            @Override
            public long getStreamLength() { return data.length; }
        });
        for (Part part : new Part[] { fromBytes, fromStream }) {
            assertEquals(5, part.getLength());
            // try-with-resources closes the ContentInputStream after its length and bytes have
            // been checked.
            try (ContentInputStream in = part.getContentStreamSafe().getContentInputStream()) {
                assertEquals(5, in.getLength());
                assertArrayEquals(data, IOUtils.toByteArray(in.getStreamReference()));
            }
        }
        fromStream.setFileName("a.txt");
        fromStream.setEncodingHint("UTF-8");
        // The file name set on the part must be readable as its filename directive.
        assertEquals("a.txt", fromStream.getDirectiveContainer().getFirstValue("filename"));
        assertEquals("UTF-8", fromStream.getEncodingHint());
    }

    @Test
    public void metasAndPartsAreDeletedByName() throws Exception {
        Document doc = new Document("file:///a");
        doc.addMeta("title", "one");
        doc.addMeta("title", "two");
        // The SecurityMeta added next to the titles must survive deleteMeta("title"), so deletion
        // removes every value of that name and nothing else.
        doc.addMeta(new SecurityMeta("group1"));
        doc.addPart(new Part("master", new byte[0]));
        doc.addPart(new Part("thumb", new byte[0]));

        assertEquals(2, doc.getMetaContainer().getMetaValues("title").size());
        doc.deleteMeta("title");
        assertTrue(doc.getMetaContainer().getMetaValues("title").isEmpty());
        assertEquals(1, SecurityMeta.getSecurityMetas(doc.getMetaContainer()).getList().size());

        doc.deletePart("master");
        // Deleting master must leave thumb as the only part.
        assertEquals(1, doc.getPartContainer().getList().size());
        assertEquals("thumb", doc.getPartContainer().getList().get(0).getName());
    }

    @Test
    public void forcedIdentifiersSurviveClearingCustomDirectives() {
        Document doc = new Document("u", "1");
        doc.setForcedDid("42");
        doc.addCustomDirective("k", "v");
        // Clearing the custom directives must drop "k" yet keep the forced did "42".
        doc.deleteCustomDirectives();
        assertEquals("42", doc.getForcedDid());
        assertEquals(null, doc.getDirectiveContainer().getFirstValue("k"));
    }
}
