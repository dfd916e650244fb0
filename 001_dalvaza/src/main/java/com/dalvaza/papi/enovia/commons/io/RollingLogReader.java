/*
 * Wraps a Reader and keeps the most recent logSize characters passed through read in a circular
 * buffer, along with a running total of characters read and a stopwatch started at construction
 * and stopped on close. Both read methods feed the buffer through enqueue, which advances idx and
 * sets overflow once the buffer has wrapped. getLoggedData uses idx and overflow to return the
 * kept text oldest first. skip, ready and reset go straight to the source, so skipped characters
 * are neither logged nor counted.
 */
package com.dalvaza.papi.enovia.commons.io;

import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.io.Reader;

public class RollingLogReader extends Reader {
    protected final Reader source;
    protected final char[] queue;
    protected int idx;
    protected boolean overflow;
    protected long nbRead;
    protected Stopwatch chrono;
    
    public RollingLogReader(Reader source, int logSize) {
        if (logSize <= 0) {
            throw new IllegalArgumentException("log size must be strictly greater than 0");
        }
        this.source = source;
        queue = new char[logSize];
        idx = 0;
        overflow = false;
        nbRead = 0;
        chrono = Stopwatch.createStarted();
    }

    private void enqueue(char c) {
        int last = idx;
        queue[idx] = c;
        idx = (idx + 1) % queue.length;
        // A wrap shows up as idx going down; with size 4, idx moves from 3 to 0.
        overflow |= idx < last;
    }

    // Circular buffer: only the last queue.length characters are kept
    private void enqueue(char[] cbuf, int off, int len) {
        if (len <= 0) {
            return;
        } else if (len >= queue.length) {
            overflow = true;
            idx = 0;
            System.arraycopy(cbuf, off + len - queue.length, queue, 0, queue.length);
        } else {
            int remaining = queue.length - idx;
            int firstChunk = Math.min(remaining, len);
            System.arraycopy(cbuf, off, queue, idx, firstChunk);
            if (firstChunk == len) {
                int last = idx;
                idx = (idx + firstChunk) % queue.length;
                overflow |= idx < last;
            } else {
                // With size 4, idx 3 and chunk abc, a fills slot 3, b and c fill slots 0 and 1,
                // and idx becomes 2.
                System.arraycopy(cbuf, off + firstChunk, queue, 0, len - firstChunk);
                overflow = true;
                idx = (idx + len) % queue.length;
            }
        }
    }

    public String getLoggedData() {
        // After a wrap the oldest character sits at idx, so the part from idx to the end comes
        // first, then slots 0 to idx-1; slots [b, c, x, a] with idx 2 give xabc.
        if (overflow) {
            char[] rebuilt = new char[queue.length];
            System.arraycopy(queue, idx, rebuilt, 0, queue.length - idx);
            System.arraycopy(queue, 0, rebuilt, idx, idx);
            return new String(rebuilt);
        } else {
            // Before any wrap only slots 0 to idx-1 hold data.
            return new String(queue, 0, idx);
        }
    }

    @Override
    public void close() throws IOException {
        source.close();
        chrono.stop();
    }

    @Override
    public void mark(int readAheadLimit) throws IOException {
        // NOT SUPPORTED...
    }

    @Override
    public boolean markSupported() {
        // NOT SUPPORTED...
        return false;
    }

    @Override
    public int read() throws IOException {
        int result = source.read();
        if (result != -1) {
            enqueue((char)result);
            ++nbRead;
        }
        return result;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        int result = source.read(cbuf, off, len);
        if (result > 0) {
            enqueue(cbuf, off, result);
            nbRead += result;
        }
        return result;
    }

    @Override
    public boolean ready() throws IOException {
        return source.ready();
    }

    @Override
    public void reset() throws IOException {
        source.reset();
    }

    @Override
    public long skip(long n) throws IOException {
        return source.skip(n);
    }

    public long getNbRead() {
        return nbRead;
    }
    
    public Stopwatch getElasped() {
        return chrono;
    }
}
