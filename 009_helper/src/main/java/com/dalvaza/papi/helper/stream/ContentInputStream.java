package com.dalvaza.papi.helper.stream;

import java.io.Closeable;
import java.io.InputStream;

/**
 * An opened content: the stream and its length, closed together.
 */
public interface ContentInputStream extends Closeable
{
    /**
     * The caller reads this stream but closes it through this object's close().
     */
    InputStream getStreamReference();

    long getLength();
}
