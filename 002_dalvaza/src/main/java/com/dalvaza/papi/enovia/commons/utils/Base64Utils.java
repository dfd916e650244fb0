package com.dalvaza.papi.enovia.commons.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.io.IOUtils;

/**
 * Static Base64 helpers built on commons-codec streams; the private constructor blocks instances.
 */
public final class Base64Utils {
    private Base64Utils() {
        
    }
    
    /**
     * Encode a text
     * 
     * @param value
     *            : value to encode
     * @return encoded text
     * @throws IOException
     */
    public static String encodeToBase64(String value) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // With default stream settings, long output is split into lines.
        Base64OutputStream b64os = new Base64OutputStream(baos);
        b64os.write(value.getBytes());
        // Close before reading baos: the final partial 3-byte group and its padding are written
        // only on close.
        b64os.close();
        
        return new String(baos.toByteArray());
    }

    /**
     * Decode a text
     * 
     * @param encodedValue
     *            : value to decode
     * @return decoded text
     * @throws IOException
     */
    public static  String decodeToBase64(String encodedValue) throws IOException {
        final Base64InputStream omapAsStream = new Base64InputStream(new ByteArrayInputStream(encodedValue.getBytes()));

        // Reads the decoding stream to its end and turns the decoded bytes back into text.
        return IOUtils.toString(omapAsStream);
    }

    /**
     * Decode a text to byte array
     * 
     * @param encodedValue
     *            : value to decode
     * @return decoded text
     * @throws IOException
     */
    public static byte[] decodeToByteArray(String encodedValue) throws IOException {
        final Base64InputStream omapAsStream = new Base64InputStream(new ByteArrayInputStream(encodedValue.getBytes()));

        return IOUtils.toByteArray(omapAsStream);
    }
    
    /**
     * Encode a byte array to String (base64)
     * 
     * @param value
     * @return encoded text
     * @throws IOException
     */
    public static String encodeFromByteArray(byte[] value) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Base64OutputStream b64os = new Base64OutputStream(baos);
        b64os.write(value);
        // Same close-before-read rule as encodeToBase64.
        b64os.close();

        return new String(baos.toByteArray());
    }
}
