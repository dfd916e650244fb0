/*
 * Immutable description of a binary whose ref key also serves as a relative storage path. The key
 * is built from a bucket directory derived from the file name's hash code, the SHA-256 hex of
 * source, name, fileName and mimeType, and the file's extension. Equal inputs always give equal
 * keys.
 */
package com.dalvaza.papi.enovia.commons.item.impl;

import com.dalvaza.papi.enovia.commons.item.BinaryRef;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.SystemUtils;

public class SimpleBinaryRef implements BinaryRef {

	private final String fileName;
	private final String name;
	private final String mimeType;
	private final boolean master;
	/**
	 * Used as a map key by the holder and as a relative file path by FileBinaryContainer.
	 */
	private final String refKey;

	public SimpleBinaryRef(String source, String fileName, String name,
			String mimeType, boolean master) {
		this.fileName = fileName;
		this.name = name;
		this.mimeType = mimeType;
		this.master = master;

		// define storage file directory using hash code
		int subSubDir = Math.abs(fileName.hashCode()) % 1024;
		// fileName must not be null, since its hashCode is read above. The result has the form
		// bucket, the system separator, 64 hex chars, a dot, then the extension, for example
		// "17/<hex>.pdf" on a system using "/".
		this.refKey = subSubDir + SystemUtils.FILE_SEPARATOR
				+ DigestUtils.sha256Hex(source + name + fileName + mimeType)
				+ "." + FilenameUtils.getExtension(fileName);
	}

	@Override
	public String getFileName() {
		return this.fileName;
	}

	@Override
	public String getMimeType() {
		return this.mimeType;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public boolean isMaster() {
		return this.master;
	}

	@Override
	public String getRefKey() {
		return this.refKey;
	}

}
