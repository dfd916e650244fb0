package com.dalvaza.papi.helper.stream;

import java.io.InputStream;
import java.io.Serializable;

/**
 * The content of a document part, read as a stream.
 */
public interface ContentStream extends Serializable
{
    /** Opens the content; each call may open a new stream. */
    InputStream getStream();

    /** The length of the content in bytes, or -1 when unknown. */
    long getStreamLength();
}
