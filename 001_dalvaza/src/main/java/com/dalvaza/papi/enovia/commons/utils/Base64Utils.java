/*
 * Converts between plain text or byte arrays and Base64 text using commons-codec streams. Plain
 * strings are encoded from UTF-8 and decoded back to UTF-8, while the Base64 text itself is read
 * and written in the platform default charset, which is enough because it is ASCII.
 */
package com.dalvaza.papi.enovia.commons.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.io.IOUtils;

public final class Base64Utils {

    public static Charset UTF_8 = Charset.forName("UTF-8");

    // Hide utility class constructor
    private Base64Utils() {
        // Empty on purpose
    }

    public static String encodeToBase64(String plain) throws IOException {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        // The stream encoder splits its output into 76-character lines separated by CRLF.
        Base64OutputStream out = new Base64OutputStream(bOut);
        out.write(plain.getBytes(UTF_8));
        // close writes the last block with its padding; reading bOut before it would lose the
        // tail.
        out.close();
        return new String(bOut.toByteArray());
    }

    /**
     * Reverses encodeToBase64: decodes the Base64 content and reads the resulting bytes as UTF-8
     * text.
     */
    public static String decodeToBase64(String content) throws IOException {
        ByteArrayInputStream oIn = new ByteArrayInputStream(content.getBytes());
        return IOUtils.toString(new Base64InputStream(oIn), UTF_8);
    }

    /**
     * Same decoding as decodeToBase64, but returns the raw bytes without interpreting them as
     * text.
     */
    public static byte[] decodeToByteArray(String content) throws IOException {
        ByteArrayInputStream oIn = new ByteArrayInputStream(content.getBytes());
        return IOUtils.toByteArray(new Base64InputStream(oIn));
    }

    public static String encodeFromByteArray(byte[] content) throws IOException {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        Base64OutputStream out = new Base64OutputStream(bOut);
        out.write(content);
        out.close();
        return new String(bOut.toByteArray());
    }
}
