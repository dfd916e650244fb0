/* Stand-in for the host platform's document converter: the bytes of a container to open. */
package com.dalvaza.container;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/** A container's content, from a stream of a known length or from bytes. */
public class ContainerInput implements Closeable {
    protected InputStream stream;
    protected final long size;

    public ContainerInput(InputStream stream, long size) {
        this.stream = stream;
        this.size = size;
    }

    public ContainerInput(byte[] data) {
        this(new ByteArrayInputStream(data), data.length);
    }

    public long getSize() {
        return size;
    }

    public InputStream getStream() throws IOException {
        if (stream == null) {
            throw new IOException("container input is closed");
        }
        return stream;
    }

    @Override
    public void close() throws IOException {
        if (stream != null) {
            try {
                stream.close();
            } finally {
                stream = null;
            }
        }
    }
}
