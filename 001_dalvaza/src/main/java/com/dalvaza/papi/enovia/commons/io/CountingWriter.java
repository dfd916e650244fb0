/*
 * Forwards writes, flushes and closes to a wrapped Writer and keeps a running count of characters
 * written.
 */
package com.dalvaza.papi.enovia.commons.io;

import java.io.IOException;
import java.io.Writer;

public class CountingWriter extends Writer {
    protected final Writer dest;
    protected int count;

    public CountingWriter(Writer dest) {
        this.dest = dest;
        count = 0;
    }

    public int getCount() {
        return count;
    }

    @Override
    public void write(char[] buf, int off, int len) throws IOException {
        dest.write(buf, off, len);
        // len is added only after dest.write returns, so a write that throws is not counted.
        synchronized (lock) {
            count += len;
        }
    }

    @Override
    public void flush() throws IOException {
        dest.flush();
    }

    @Override
    public void close() throws IOException {
        dest.close();
    }
}
