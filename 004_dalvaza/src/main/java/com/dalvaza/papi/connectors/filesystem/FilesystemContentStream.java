/*
 * Gives read access to one file's bytes and length, opening the stream through the JDK or, when
 * the flags ask for it, through exa.io2 native readers. ensureStream reads the length, opens the
 * stream only when asked, and stores any IOException instead of throwing it. getStream,
 * getStreamLength, getContentInputStream and canRead all go through ensureStream. Each opened
 * stream goes to a single caller and the field is then cleared, so a later call reopens the file
 * and first checks that its size has not changed.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.papi.helper.stream.ContentInputStream;
import com.dalvaza.papi.helper.stream.ContentInputStreamContainer;
import com.dalvaza.papi.helper.stream.ContentStreamSafe;

import exa.io2.Access;
import exa.io2.FileByteReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;

/**
 * ContentStream implementation for Filesystem connector. Native readers (exa.io2) are used when requested by the flags.
 */
public class FilesystemContentStream implements ContentStreamSafe {
	/**
	 * Pairs a stream that is already open with a length given by the caller; closing this object
	 * closes that stream.
	 */
	public static class FilesystemContentInputStream implements ContentInputStream {
		protected final InputStream stream;
		protected final long length;

		public FilesystemContentInputStream(final InputStream stream, final long length) {
			this.stream = stream;
			this.length = length;
		}

		/**
		 * @see com.dalvaza.papi.helper.stream.ContentInputStream#getStreamReference()
		 */
		@Override
		public InputStream getStreamReference() {
			return stream;
		}

		/**
		 * @see com.dalvaza.papi.helper.stream.ContentInputStream#getLength()
		 */
		@Override
		public long getLength() {
			return length;
		}

		/**
		 * @see java.lang.AutoCloseable#close()
		 */
		@Override
		public void close() throws IOException {
			stream.close();
		}

		/**
		 * Closes the wrapped stream if the object is finalized, and ignores any IOException from
		 * close.
		 */
		@Override
		public void finalize() {
			try {
				close();
			} catch (final IOException e) {
				// should not happen
			}
		}
	}

	protected File file = null;
	private static final long serialVersionUID = 1L;
	/**
	 * -1 means the size has not been read yet; after the first read it holds the size that a later
	 * reopen is compared against.
	 */
	protected long length = -1;
	protected InputStream stream = null;
	protected IOException exception = null;
	/**
	 * @see FilesystemContentStream#STANDARD_READERS
	 * @see FilesystemContentStream#NATIVE_READERS
	 */
	protected final int flags;

	protected static class ErrorInputStream extends InputStream {
		protected final IOException exception;

		public ErrorInputStream(final IOException e) {
			exception = e;
		}

		/**
		 * @see java.io.InputStream#read()
		 */
		@Override
		public int read() throws IOException {
			throw exception;
		}
	}

	/**
	 * These are bit flags combined with OR, and DIRECT_IO only counts together with
	 * NATIVE_READERS: 3 adds Access.DirectIO, while 2 alone opens a standard JDK stream.
	 */
	public static final int STANDARD_READERS         = 0;
	public static final int NATIVE_READERS           = 1;
	public static final int DIRECT_IO                = 2;

	public FilesystemContentStream(final File file, final int flags) {
		this.file = file;
		this.flags = flags;
	}

	/**
	 * Computed once, at class initialisation, by looking up the native reader class by name.
	 */
	private static boolean hasExaIO2 = findExaIO2Class();

	private static boolean findExaIO2Class() {
		try {
			Class.forName("exa.io2.FileByteReader");
		} catch (final ClassNotFoundException cnf) {
			return false;
		}
		return true;
	}

	public static boolean hasNativeReaders() {
		return hasExaIO2;
	}

	/**
	 * Fetches the file length and, if requested, opens the stream. Errors are kept in {@link #exception}.
	 */
	protected void ensureStream(final boolean fetchStream) {
		// An undetached stream or a stored error returns at once, so a stored error is kept and no
		// new open is tried.
		if(this.stream != null || this.exception != null) {
			return;
		}
		try {
			final long length = file.length();
			// On a reopen after a detach, a cached size of 100 bytes against a current 120 becomes
			// the stored exception, and no stream is opened.
			if(this.length != -1 && this.length != length) {
				throw new IOException("file size has changed (previous="+this.length+", new="+length+")");
			}
			this.length = length;
			if(!fetchStream) {
				return;
			}
			if((flags & NATIVE_READERS) != 0) {
				EnumSet<Access> aflags = EnumSet.of(Access.Read, Access.Sequential);
				if((flags & DIRECT_IO) != 0) {
					aflags.add(Access.DirectIO);
				}
				this.stream = new FileByteReader(file.getPath(), aflags).stream();
			} else {
				this.stream = Files.newInputStream(file.toPath(), StandardOpenOption.READ);
			}
		} catch(final IOException e) {
			this.exception = e;
		}
	}

	/**
	 * @deprecated use {@link #getContentInputStream()}
	 */
	@Deprecated
	@Override
	public InputStream getStream() {
		ensureStream(true);
		// The caller takes ownership: the finally clears the field after the return value is
		// taken, so the next call opens a new stream.
		if(stream != null) {
			try {
				return stream;
			} finally {
				stream = null;
			}
		}
		// An empty file or the absence of an error gives an empty stream; otherwise the stored
		// error shows up on the first read through ErrorInputStream.
		if(length == 0 || exception == null) {
			return new ByteArrayInputStream(new byte[0]);
		}
		return new ErrorInputStream(exception);
	}

	@Override
	public long getStreamLength() {
		ensureStream(false);
		// Turns the -1 unknown marker into 0.
		return length > 0 ? length : 0;
	}

	@Override
	public ContentInputStream getContentInputStream() throws IOException {
		ensureStream(true);
		if(stream != null) {
			try {
				return new ContentInputStreamContainer(stream, length);
			} finally {
				stream = null;
			}
		}
		// Reached only when opening failed, so the stored exception is thrown again.
		throw this.exception;
	}

	/**
	 * @see com.dalvaza.papi.helper.stream.ContentStreamSafe#canRead()
	 */
	@Override
	public boolean canRead() {
		if(length < 0) {
			ensureStream(false);
		}
		/* If we know the file length, there seems to be something to read. */
		if(length > 0) {
			return true;
		}
		/**
		 * A negative length means the length is not known.
		 * If the length is 0, fall back to the file permissions.
		 */
		if(length < 0) {
			return false;
		}
		// File.length() reports 0 for both empty and missing files, so the permission check
		// decides between them.
		return file.canRead();
	}
}
