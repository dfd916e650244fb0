/*
 * Collects written bytes in a ByteArrayOutputStream and moves them into a temporary file once the
 * size thresholds or a RAM budget are exceeded. From then on, every write goes to a buffered file
 * stream. The AtomicLong pool is shared with whoever passes it in: it counts the bytes held in
 * memory, goes up as bytes are buffered and down when they move to the file. After close,
 * isFileOverlay tells the caller whether to read the result with getFile or with getByteArray.
 * Both getters refuse to work before close, so any buffered file data has been flushed first.
 */
package com.dalvaza.papi.enovia.commons.item.impl;

import com.google.common.base.Preconditions;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;

public class FileBackedOverlayOutputStream extends OutputStream implements AutoCloseable {

	private final File tempDir;
	private final long lowerThreshold; // Lower threshold on which we start putting data inside a file
	private final long upperThreshold; // Upper threshold on which we always put data inside a file
	private final long poolThreshold; // Global in-memory buffer threshold
	/**
	 * Bytes currently held in memory across all users of this counter; compared against
	 * poolThreshold.
	 */
	private final AtomicLong usedRAMPool;
	private final String prefix, suffix;

	/**
	 * Stays null while data is kept in memory; once set, it marks the overlay as file backed for
	 * good.
	 */
	private File tempFile;
	private OutputStream outs;
	private boolean isClosed;

	public FileBackedOverlayOutputStream(
		final File tempDir,
		final String prefix,
		final String suffix,
		final long lowerThreshold,
		final long upperThreshold,
		final AtomicLong usedRAMPool,
		final long poolThreshold) {
		this.tempDir = tempDir;
		this.prefix = prefix;
		this.suffix = suffix;
		this.lowerThreshold = lowerThreshold;
		this.upperThreshold = upperThreshold;
		this.usedRAMPool = usedRAMPool;
		this.poolThreshold = poolThreshold;

		this.tempFile = null;
		this.outs = new ByteArrayOutputStream();
		this.isClosed = false;
	}

	@Override
	public void write(final int b) throws IOException {
		write(new byte[] {(byte) b}, 0, 1);
	}

	@Override
	public void write(final byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(final byte[] b, final int off, final int len) throws IOException {
		if (isFileOverlay()) {
			this.outs.write(b, off, len);
		} else {
			final ByteArrayOutputStream bos = ByteArrayOutputStream.class.cast(this.outs);
			final long streamSize = bos.size() + len;
			// Spills only when the new total is above lowerThreshold and also above upperThreshold
			// or past the pool budget. With lower 100, upper 1000 and pool 5000: a buffer of 90
			// plus 20 bytes gives 110, which spills if the pool already holds 4990 and otherwise
			// stays in RAM. A total of 100 or less never spills, even when the pool is full.
			if (streamSize > this.lowerThreshold && (streamSize > this.upperThreshold || this.usedRAMPool.get() + len > this.poolThreshold)) {
				this.tempFile = File.createTempFile(this.prefix, this.suffix, this.tempDir);
				this.outs = new BufferedOutputStream(FileUtils.openOutputStream(this.tempFile));
				// The bytes already buffered are copied first, so the file keeps the original
				// write order.
				this.outs.write(bos.toByteArray());

				// The buffered bytes now live in the file, so their count is returned to the
				// shared pool.
				this.usedRAMPool.addAndGet(-bos.size());

				this.outs.write(b, off, len);
			} else {
				bos.write(b, off, len);

				this.usedRAMPool.addAndGet(len);
			}
		}
	}

	public File getFile() {
		// Close must come first, because it flushes the buffered stream into the file.
		Preconditions.checkState(this.isClosed, "Cannot obtain File from overlay until the stream has been closed");
		Preconditions.checkState(isFileOverlay(), "The overlay is not backed by a file");

		return this.tempFile;
	}

	public byte[] getByteArray() {
		Preconditions.checkState(this.isClosed, "Cannot obtain data array from overlay until the stream has been closed");
		Preconditions.checkState(!isFileOverlay(), "The overlay is not backed by a byte array");
		Preconditions.checkState(this.outs instanceof ByteArrayOutputStream, "The overlay is not an instance of ByteArrayOutputStream");

		final ByteArrayOutputStream bos = ByteArrayOutputStream.class.cast(this.outs);

		return bos.toByteArray();
	}

	public boolean isFileOverlay() {
		return this.tempFile != null;
	}

	public boolean isClosed() {
		return this.isClosed;
	}

	@Override
	public void close() throws IOException {
		// Do nothing if already closed
		if (this.isClosed) {
			// A second close returns at once, so flushing and closing happen only once.
			return;
		}

		// Flush, close and mark closed
		this.outs.flush();
		this.outs.close();
		this.isClosed = true;
	}

}
