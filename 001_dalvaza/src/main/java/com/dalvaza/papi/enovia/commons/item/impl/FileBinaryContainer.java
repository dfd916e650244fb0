/*
 * Holds binary content in a file inside a destination directory instead of in memory. create moves
 * a finished output file into a uniquely named temporary file there, and the constructor reads its
 * size once. Reads check that the file still exists, then load it whole or open a stream on it.
 * Finalizing the container deletes the stored file. The stream it hands out is an inner class,
 * which keeps the container reachable while the stream is in use.
 */
package com.dalvaza.papi.enovia.commons.item.impl;

import com.dalvaza.papi.enovia.commons.item.AbstractBinaryContainer;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.ProxyInputStream;
import org.apache.commons.lang3.StringUtils;

public final class FileBinaryContainer extends AbstractBinaryContainer {
	private final File storedFile;
	private final long size;

	private FileBinaryContainer(final String name, final String fileName, final String mimeType, final boolean compressed, final File storedFile) throws Exception {
		super(name, fileName, mimeType, compressed);
		this.storedFile = storedFile;
		// The size is read once, right after the move, and getSize returns this cached value.
		this.size = FileUtils.sizeOf(storedFile);
	}

	protected static FileBinaryContainer create(final File destDir, final String source, final String name, final String fileName, final String mimeType, final boolean compressed, final File outputFile) throws Exception {
		Preconditions.checkArgument(!StringUtils.isEmpty(fileName), "File name is required");
		Preconditions.checkArgument(!StringUtils.isEmpty(source), "Source name is required");
		Preconditions.checkArgument(destDir != null, "destination dir is required");
		Preconditions.checkArgument(destDir.exists(), "destination dir '" + destDir + "' does not exists");

		// Atomic move the file after generation
		final File storedFile = File.createTempFile(Long.toHexString(System.currentTimeMillis()) + "-" + source, ".bin", destDir);
		// With ATOMIC_MOVE, the move throws instead of copying when it cannot be done atomically,
		// for example across file systems.
		Files.move(outputFile.toPath(), storedFile.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);

		return new FileBinaryContainer(name, fileName, mimeType, compressed, storedFile);
	}

	@Override
	public byte[] getBytes() throws Exception {
		if (!this.storedFile.exists()) {
			throw new Exception("Binary file '" + this.storedFile + "' does not exist");
		}

		return FileUtils.readFileToByteArray(this.storedFile);
	}

	/**
	 * Inner stream that keeps the enclosing container reachable, so the stored file
	 * is not deleted by finalization while the stream is still in use
	 */
	private class OwningInputStream extends ProxyInputStream {

		public OwningInputStream(final InputStream proxy) {
			super(proxy);
		}

	}

	@Override
	public InputStream getInputStream() throws Exception {
		if (!this.storedFile.exists()) {
			throw new Exception("Binary file '" + this.storedFile + "' does not exist");
		}

		return new OwningInputStream(new FileInputStream(this.storedFile));
	}

	@Override
	public long getSize() {
		return this.size;
	}

	@Override
	protected void finalize() {
		FileUtils.deleteQuietly(this.storedFile);
	}
}
