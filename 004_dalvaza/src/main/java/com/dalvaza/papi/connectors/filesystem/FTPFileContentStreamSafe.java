/*
 * Gives lazy access to an FTP file's contents through an FTPFileWrapper. The first request opens
 * the wrapper's input stream, and later requests rewind and reuse that same stream instead of
 * opening a new one. Length and readability are asked of the wrapper directly.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.papi.helper.stream.ContentInputStream;
import com.dalvaza.papi.helper.stream.ContentInputStreamContainer;
import com.dalvaza.papi.helper.stream.ContentStreamSafe;

import java.io.IOException;
import java.io.InputStream;

/**
 *  Class that opens an {@link InputStream} to read FTP file contents.
 */
class FTPFileContentStreamSafe implements ContentStreamSafe {
    /**
     * Created on first use and shared by every later call, so two callers reading at once move the
     * same position.
     */
    protected InputStream  stream;
    protected FTPFileWrapper ftpFileWrapper;

    public FTPFileContentStreamSafe(FTPFileWrapper wrapper) {
        FTPFileWrapper.logger.trace("[FTP] acquiring FTPFileContentStreamSafe lock to FTPFileWrapper");
        this.ftpFileWrapper = wrapper;
    }

    public boolean canRead() {
        return ftpFileWrapper.canRead();
    }

    @Override
    public ContentInputStream getContentInputStream() throws IOException {
        // The length is fetched before the stream is opened, so a failure to get it stops before
        // any stream is requested.
        long length = this.ftpFileWrapper.length();
        InputStream stream = this.getStreamUnsafe();
        return new ContentInputStreamContainer(stream, length);
    }

    protected InputStream getStreamUnsafe() throws IOException {
        // A reused stream is rewound with reset(), which depends on the stream supporting mark and
        // reset; InputStream's default reset throws IOException.
        if (this.stream == null) {
            // Lazily create the stream only when necessary
            this.stream = this.ftpFileWrapper.getInputStream();
        } else {
            // reset the stream to the start
            this.stream.reset();
        }
        return this.stream;
    }

    /**
     * Retrieves the content stream.
     * @return The InputStream.
     */
    public InputStream getStream() {
        try {
            return this.getStreamUnsafe();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A failed length lookup is reported as 0.
     */
    public long getStreamLength() {
        try {
            return this.ftpFileWrapper.length();
        } catch (IOException e) {
            return 0;
        }
    }
}
