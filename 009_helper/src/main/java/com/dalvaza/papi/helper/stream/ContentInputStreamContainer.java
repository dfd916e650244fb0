/*
 * Pairs an input stream that is already open with a length supplied by the caller and returns both
 * unchanged; closing the container closes that stream, so whoever closes the container also ends
 * the stream.
 */
package com.dalvaza.papi.helper.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * An opened content made of a stream and a known length.
 */
public class ContentInputStreamContainer implements ContentInputStream
{
    protected final InputStream stream;
    protected final long length;

    public ContentInputStreamContainer(InputStream stream, long length)
    {
        this.stream = stream;
        this.length = length;
    }

    @Override
    public InputStream getStreamReference()
    {
        return stream;
    }

    @Override
    public long getLength()
    {
        return length;
    }

    @Override
    public void close() throws IOException
    {
        stream.close();
    }
}
