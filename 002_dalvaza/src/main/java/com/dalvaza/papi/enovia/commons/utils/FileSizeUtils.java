/*
 * Formats a byte count with Commons IO, which rounds down to whole units: 1025 gives "1 KB", 1021
 * gives "1021 bytes", 2252877824 gives "2 GB"; main prints such samples.
 */
package com.dalvaza.papi.enovia.commons.utils;

/**
 * File size utils
 */
public class FileSizeUtils {
	private FileSizeUtils() {
		// Throwing here also blocks instantiation through reflection.
		throw new IllegalAccessError("NOT ALLOWED");
	}

	/**
	 * Return the human readable size of a file
	 */
	public static final String getHumanReadableSize(long aSize) {
		return org.apache.commons.io.FileUtils.byteCountToDisplaySize(aSize);
	}

	public static void main(String[] args) {
		System.out.println(getHumanReadableSize(2252877824L));
		System.out.println(getHumanReadableSize(105394176L));
		System.out.println(getHumanReadableSize(1021L));
		System.out.println(getHumanReadableSize(1025L));
	}
}
