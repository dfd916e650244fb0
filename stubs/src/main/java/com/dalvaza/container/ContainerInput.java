/* Stand-in for the platform's container library (archives read item by item). */
package com.dalvaza.container;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/** The bytes of a container: a stream and its length. */
public class ContainerInput implements Closeable {
    protected final InputStream stream;
    protected final long size;

    public ContainerInput(InputStream stream, long size) {
        this.stream = stream;
        this.size = size;
    }

    public ContainerInput(byte[] data) {
        this(new ByteArrayInputStream(data), data.length);
    }

    public InputStream getStream() {
        return stream;
    }

    public long getSize() {
        return size;
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
