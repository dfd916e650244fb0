package com.dalvaza.papi.helper.stream;

import java.io.IOException;

/**
 * A content stream whose opening reports its errors: getContentInputStream throws instead of
 * handing back a broken stream.
 */
public interface ContentStreamSafe extends ContentStream
{
    /** Whether the content can be opened. */
    boolean canRead();

    /** Opens the content with its length. */
    ContentInputStream getContentInputStream() throws IOException;
}
