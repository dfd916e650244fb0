/*
 * Serves a file's bytes on demand. Each getStream call opens a new FileInputStream, and
 * getContentInputStream wraps one such stream together with the file length read at that moment.
 */
package com.dalvaza.papi.framework.connectors.example.multithreadedFilesystem;

import com.dalvaza.papi.helper.stream.ContentInputStream;
import com.dalvaza.papi.helper.stream.ContentInputStreamContainer;
import com.dalvaza.papi.helper.stream.ContentStreamSafe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * This ContentStream uses a File as backing object.
 */
public class FilesystemConnectorContentStream implements ContentStreamSafe {
	protected File file;
	
	public FilesystemConnectorContentStream(File file) {
		this.file = file;
	}
	
	public InputStream getStream() {
		try
        {
            // A fresh stream is opened on every call, and the caller owns it and must close it.
            return new FileInputStream(file);
        }
        catch (FileNotFoundException e) {
            // A missing or unreadable file becomes an unchecked RuntimeException, since getStream
            // declares no checked exceptions.
            throw new RuntimeException(e);
        }
	}

	public long getStreamLength() {
		// Read at call time, so this is 0 for a missing file and can differ from a length read
		// earlier.
		return file.length();
	}
	
	public ContentInputStream getContentInputStream() throws IOException {
		ContentInputStreamContainer is = new ContentInputStreamContainer(getStream(), getStreamLength());
		return is;
	}

	public boolean canRead() {
		return file.canRead();
	}
}
