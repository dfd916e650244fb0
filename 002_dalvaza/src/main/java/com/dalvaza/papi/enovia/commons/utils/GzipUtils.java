/*
 * zipString gzips a string's default-charset bytes and Base64-encodes them, with line breaks in
 * the encoded output. unzipString reverses both steps and reads only text produced this way.
 */
package com.dalvaza.papi.enovia.commons.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.io.IOUtils;

/**
 * Utils to zip and unzip a string
 */
public final class GzipUtils {
	private GzipUtils() {
	}

	public static String zipString(final String str) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final Base64OutputStream bout = new Base64OutputStream(out);

		final GZIPOutputStream gOut = new GZIPOutputStream(bout);
		gOut.write(str.getBytes());

		// Closing the gzip stream writes its trailer and closes the Base64 stream beneath it,
		// which emits the last encoded bytes, so out is read only after this.
		gOut.close();
		bout.close();
		out.close();

		return new String(out.toByteArray());
	}

	public static String unzipString(final String str) throws Exception {
		final ByteArrayInputStream in = new ByteArrayInputStream(str.getBytes());
		// The Base64 decoder skips the line breaks the encoder added; input that is not gzip data
		// makes GZIPInputStream throw an IOException.
		final Base64InputStream bin = new Base64InputStream(in);
		final GZIPInputStream gIn = new GZIPInputStream(bin);

		return IOUtils.toString(gIn);
	}
}
