/*
 * Opens the file once, at construction, through the parent's logic and keeps the stream and its
 * clamped length in its own fields, which hide the parent's fields of the same names. getStream
 * returns that same stream every time, while getContentInputStream hands it over once and throws
 * on any later call.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.papi.helper.stream.ContentInputStream;
import com.dalvaza.papi.helper.stream.ContentInputStreamContainer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FilesystemContentStreamImpersonated extends FilesystemContentStream {
	private static final long serialVersionUID = 1L;
	// the stream and its length are fetched eagerly at construction time
	protected InputStream stream = super.getStream();
	/**
	 * Field initialisers run after the parent constructor, so file and flags are already set when
	 * these calls run.
	 */
	protected long length = super.getStreamLength();

	public FilesystemContentStreamImpersonated(final File file, final int flags) {
		super(file, flags);
	}

	@Override
	public InputStream getStream() {
		return stream;
	}

	@Override
	public long getStreamLength() {
		return length;
	}

	@Override
	public ContentInputStream getContentInputStream() throws IOException {
		if(stream != null) {
			try {
				return new ContentInputStreamContainer(stream, length);
			} finally {
				stream = null;
			}
		}
		throw new IOException("stream already detached");
	}
}
