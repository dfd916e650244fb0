/*
 * Stores one binary as a file under a store directory, at the relative path given by a
 * SimpleBinaryRef's ref key, and reads it back on demand. The static create factory checks its
 * arguments and then moves a prepared temp file into place. If a file already sits at that key
 * with the same size, it is reused; if the size differs, a suffixed file name is tried instead.
 * getBytes, getInputStream and delete all find the file through getBinaryFile, which fails once
 * the file no longer exists.
 */
package com.dalvaza.papi.enovia.commons.item.impl;

import com.dalvaza.papi.enovia.commons.item.BinaryContainer;
import com.dalvaza.papi.enovia.commons.item.BinaryRef;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public final class FileBinaryContainer implements BinaryContainer {

	private final File storeDir;
	/**
	 * The ref key is the file's path relative to storeDir, and may include a bucket subdirectory.
	 */
	private final SimpleBinaryRef binaryFileRef;
	/**
	 * Captured once at creation from the stored file, so later changes on disk are not reflected
	 * here.
	 */
	private final long size;

	private FileBinaryContainer(File storeDir, SimpleBinaryRef binaryFileRef,
			long size) {
		this.storeDir = storeDir;
		this.binaryFileRef = binaryFileRef;
		this.size = size;
	}

	@Override
	public byte[] getBytes() throws Exception {
		FileInputStream inputStream = new FileInputStream(this.getBinaryFile());
		byte[] datas = IOUtils.toByteArray(inputStream);
		inputStream.close();
		return datas;
	}

	/**
	 * Joins storeDir with the ref key on every call and throws if nothing exists there, for
	 * example after delete.
	 */
	private File getBinaryFile() throws Exception {
		File file = new File(this.storeDir, this.binaryFileRef.getRefKey());
		if (!file.exists()) {
			throw new Exception("Binary file '" + file + "' has been deleted");
		}

		return file;
	}

	@Override
	public InputStream getInputStream() throws Exception {
		return new FileInputStream(this.getBinaryFile());
	}

	@Override
	public BinaryRef getRef() {
		return this.binaryFileRef;
	}

	@Override
	public long getSize() {
		return this.size;
	}

	/**
	 * Goes through getBinaryFile, so it throws rather than doing nothing when the file is already
	 * gone.
	 */
	protected void delete() throws Exception {
		FileUtils.deleteQuietly(this.getBinaryFile());
	}

	/**
	 * Rejects an empty fileName, an empty source, or a missing storeDir before touching tempFile;
	 * only in the first and third branches below is tempFile moved.
	 */
	protected static FileBinaryContainer create(File storeDir, String source,
			String name, String fileName, String mimeType, boolean master,
			File tempFile) throws Exception {

		if (StringUtils.isEmpty(fileName)) {
			throw new Exception("File name is required");
		}

		if (StringUtils.isEmpty(source)) {
			throw new Exception("Source is required");
		}

		if (storeDir == null) {
			throw new Exception("Store dir is required");
		}

		if (!storeDir.exists()) {
			throw new Exception("Store dir '" + storeDir + "' does not exists");
		}

		SimpleBinaryRef binaryFileRef = new SimpleBinaryRef(source, fileName,
				name, mimeType, master);
		File binaryFile = new File(storeDir, binaryFileRef.getRefKey());

		// Three outcomes: with no file at the key, tempFile is moved there; with an equal-size
		// file, that file is reused and tempFile is left in place; with a different size, the
		// suffix loop runs.
		if (!binaryFile.exists()) {
			FileUtils.moveFile(tempFile, binaryFile);
		} else if (FileUtils.sizeOf(binaryFile) != FileUtils.sizeOf(tempFile)) {
			// Sizes differ: try name suffixes 1, 2, ... up to the first free one, e.g. "a.pdf"
			// becomes "a1.pdf", which changes the ref key.
			for (int attempt = 0; ; ++attempt) {
				// The first attempt uses suffix 1, so the unsuffixed name is never retried here.
				SimpleBinaryRef binaryFileRef2 = new SimpleBinaryRef(source,
						FilenameUtils.getBaseName(fileName) + (attempt + 1)
								+ "." + FilenameUtils.getExtension(fileName),
						name, mimeType, master);

				File binaryFile2 = new File(storeDir, binaryFileRef2
						.getRefKey());

				if (!binaryFile2.exists()) {

					if (LoggerWrapper.getLogger(FileBinaryContainer.class)
							.isVerboseEnabled()) {
						LoggerWrapper
								.getLogger(FileBinaryContainer.class)
								.verbose(
										"File '{}' already exists, using file '{}' instead (attempt={})",
										(Object) binaryFile.getAbsolutePath(),
										binaryFile2.getAbsolutePath(),
										(Integer) attempt);
					}

					FileUtils.moveFile(tempFile, binaryFile2);
					return new FileBinaryContainer(storeDir, binaryFileRef2,
							FileUtils.sizeOf(binaryFile2));
				}

			}
		}

		// Reached for a fresh move or an equal-size match; size is read from
		// the stored file, not from tempFile.
		return new FileBinaryContainer(storeDir, binaryFileRef, FileUtils
				.sizeOf(binaryFile));
	}

}
