/*
 * Static helpers that convert a String to Base64 text and back, using the commons-codec Base64
 * streams over in-memory byte buffers. Strings go to bytes with the platform default charset in
 * both directions.
 */
package com.dalvaza.papi.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.io.IOUtils;

public abstract class Base64Utils {
	
	private Base64Utils() {
		
	}
	
	public static String encodeToBase64(String input) throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		Base64OutputStream base64OutputStream = new Base64OutputStream(byteArrayOutputStream);
		base64OutputStream.write(input.getBytes());
		// Closing the Base64 stream writes the final partial block and padding; reading the buffer
		// before this would drop the last few characters.
		base64OutputStream.close();
		return new String(byteArrayOutputStream.toByteArray());
	}
	
	/**
	 * Decodes the Base64 text given as input, despite the name, and reads the decoded bytes back
	 * as a String.
	 */
	public static String decodeToBase64(String input) throws IOException {
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(input.getBytes());
		Base64InputStream base64InputStream = new Base64InputStream(byteArrayInputStream);
		return IOUtils.toString(base64InputStream);
	}

}
