/*
 * Tests the V2 HTTP wire format in both directions. Utils parses XML replies into errors, document
 * statuses and checkpoints, and HTTPCommandParameterContainer writes a multipart request body.
 * Utils.init runs once before all tests. The body test checks that the byte count actually written
 * matches what the private getLength method reports, which it reads through reflection.
 */
package com.dalvaza.papi.helper.http.V2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvaza.papi.helper.CheckpointInfo;
import com.dalvaza.papi.helper.DocumentStatus;
import com.dalvaza.papi.helper.stream.ContentStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

public class V2WireFormatTest {

    @BeforeClass
    public static void init() {
        // Runs once, before any of the Utils read methods are used.
        Utils.init();
    }

    private static InputStream xml(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void repliesAreParsed() throws Exception {
        // Error here resolves to the class in this package, which has type and shortMessage
        // fields, because a package member takes precedence over java.lang.Error.
        Error error = Utils.readError(xml("<error><type>InvalidConnectorError</type><short_message>no such</short_message><message>long</message></error>"));
        assertEquals("InvalidConnectorError", error.type);
        assertEquals("no such", error.shortMessage);

        // The status "exists" maps to isExist true and "false" to false, and an empty stamp
        // element is accepted.
        DocumentStatus[] statuses = Utils.readDocumentStatusList(xml(
            "<DocumentStatusList><DocumentStatus><uri>a</uri><stamp>1</stamp><status>exists</status></DocumentStatus>"
            + "<DocumentStatus><uri>b</uri><stamp></stamp><status>false</status></DocumentStatus></DocumentStatusList>"));
        assertEquals(2, statuses.length);
        assertTrue(statuses[0].isExist());
        assertEquals("1", statuses[0].getStamp());
        assertFalse(statuses[1].isExist());

        // A <null/> reply reads as null rather than as an empty status.
        assertNull(Utils.readDocumentStatus(xml("<null/>")));

        // The name attribute becomes the checkpoint name and the element text its value.
        ArrayList<CheckpointInfo> checkpoints = Utils.readCheckpointList(xml(
            "<list><CheckpointInfo name=\"c1\">v1</CheckpointInfo><CheckpointInfo name=\"c2\">v2</CheckpointInfo></list>"));
        assertEquals(2, checkpoints.size());
        assertEquals("c2", checkpoints.get(1).getName());
        assertEquals("v2", checkpoints.get(1).getValue());
    }

    @Test
    public void multipartBodyHasTheDeclaredLength() throws Exception {
        HTTPCommandParameterContainer container = new HTTPCommandParameterContainer();
        // é takes two bytes in UTF-8, so a length counted in characters would not match
        // out.size().
        container.addParameter("uri", "file:///é");
        // A null value must be left out of the body, as the check for "skipped" below confirms.
        container.addParameter("skipped", (String) null);
        final byte[] data = new byte[1000];
        // The 1000-byte stream adds binary content whose length comes from getStreamLength.
        container.addParameter("part_bytes:master", new ContentStream() {
            private static final long serialVersionUID = 1L;
            @Override
            public InputStream getStream() { return new ByteArrayInputStream(data); }
            @Override
            public long getStreamLength() { return data.length; }
        });
        // getLength is private, so it is made accessible and called through reflection.
        Method declared = HTTPCommandParameterContainer.class.getDeclaredMethod("getLength");
        declared.setAccessible(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        container.addRequestBody(out);
        assertEquals(declared.invoke(container), out.size());
        String body = new String(out.toByteArray(), StandardCharsets.UTF_8);
        // Each field name gets the PAPI_ prefix, and its value follows a blank line and ends with
        // CRLF.
        assertTrue(body.contains("name=\"PAPI_uri\"\r\n\r\nfile:///é\r\n"));
        assertFalse(body.contains("skipped"));
    }
}
