/*
 * Passes reads to a wrapped Reader and adds each positive character count it returns to a running
 * total.
 */
package com.dalvaza.papi.enovia.commons.io;

import java.io.IOException;
import java.io.Reader;

/** A wrapper for {@link Reader} that maintains a count of characters read. */
public class CountingReader extends Reader {
    protected final Reader source;
    protected int count;

    public CountingReader(Reader source) {
        this.source = source;
        count = 0;
    }

    public int getCount() {
        return count;
    }

    @Override
    public int read(char[] buf, int off, int len) throws IOException {
        int result = source.read(buf, off, len);
        // End of stream (-1) and zero-length reads leave the count unchanged; updates take the
        // Reader's lock, while getCount reads without it.
        if (result > 0) {
            synchronized (lock) {
                count += result;
            }
        }
        return result;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }
}
