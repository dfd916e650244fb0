/*
 * Reads a file through a RandomAccessFile and deletes that file once the stream is closed, or when
 * finalization closes it. Mark stores the current file pointer, and reset seeks back to it, so
 * rereading works for any distance.
 */
package com.dalvaza.papi.enovia.commons.item.impl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.commons.io.FileUtils;

public class DeleteOnCloseFileInputStream extends InputStream {

	private final File file;
	private final RandomAccessFile access;
	/**
	 * File offset saved by mark; -1 means mark has not been called yet, and reset then throws.
	 */
	private long mark;
	
	public DeleteOnCloseFileInputStream(final File file) throws FileNotFoundException {
		this.file = file;
		this.access = new RandomAccessFile(this.file, "r");
		this.mark = -1L;
	}
	
	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException {
		return this.access.read(b, off, len);
	}
	
	@Override
	public int read(final byte[] b) throws IOException {
		return this.access.read(b);
	}
	
	@Override
	public int read() throws IOException {
		return this.access.read();
	}
	
	@Override
	public long skip(final long n) throws IOException {
		// skipBytes can skip fewer bytes than asked, for example near end of file, and the count
		// actually skipped is returned.
		return this.access.skipBytes((int) n);
	}
	
	@Override
	public boolean markSupported() {
		return true;
	}
	
	@Override
	public void reset() throws IOException {
		if (this.mark < 0L) {
			throw new IOException("The stream has not been marked");
		}
		
		this.access.seek(this.mark);
	}
	
	@Override
	public void mark(final int readlimit) {
		try {
			this.mark = this.access.getFilePointer();
		} catch (IOException e) {
			throw new RuntimeException("Failed to query the current offset of " + this.file, e);
		}
	}
	
	@Override
	public synchronized void close() throws IOException {
		try {
			this.access.close();
		} finally {
			// Deleting in finally removes the file even when closing the RandomAccessFile throws.
			FileUtils.deleteQuietly(this.file);
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			super.finalize();
		} finally {
			// Finalization calls close, so a stream that is dropped without closing still gets its
			// file deleted.
			close();
		}
	}
	
}
