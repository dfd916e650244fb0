/*
 * Reads a whole file into a String through IOUtils.toString with the platform default charset.
 * toStringQuietly wraps toString and turns a missing file or any read failure into
 * Optional.absent().
 */
package com.dalvaza.papi.enovia.commons.utils;

import com.google.common.base.Optional;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public final class FileUtils {
	private FileUtils() {
	}

	public static String toString(final File file) throws IOException {
		// A missing file raises IllegalAccessError, an Error rather than an IOException, so
		// toStringQuietly catches it separately.
		if (!file.exists()) {
			throw new IllegalAccessError("File '" + file + "' does not exist");
		}

		final FileInputStream fis = new FileInputStream(file);
		// The finally block closes the stream even when reading fails.
		try {
			final String xmlString = IOUtils.toString(fis);
			return xmlString;
		} finally {
			fis.close();
		}
	}

	public static Optional<String> toStringQuietly(final File file) {
		try {
			final String xmlString = toString(file);
			return Optional.of(xmlString);
		} catch (IOException e) {
			return Optional.absent();
		} catch (IllegalAccessError e) {
			return Optional.absent();
		}
	}
}
