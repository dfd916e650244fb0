/*
 * Passes bytes from a producer thread to a consumer thread through a fixed 1024-byte ring buffer
 * guarded by one lock. write blocks while the ring is full. copyTo, run by the consumer, waits for
 * data, drains everything currently buffered into a local array, and writes it to the target
 * stream outside the lock, so producers are not held up by slow output. flush and close only set
 * flags under the lock. copyTo turns the flush flag into a flush of the target, and once the
 * stream is closed and empty it flushes a final time and returns. Every wait times out after one
 * second and re-checks its condition.
 */
package com.dalvaza.papi.helper.http.replay;

import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A mechanism to handle a writer thread generating data to a stream and a reader thread copying them to an output stream.
 */
public final class BlockingDataOutputStream extends OutputStream implements Closeable, AutoCloseable, Flushable {

    /**
     * Ring storage; its length also sizes the local array in copyTo, so one drain always fits.
     */
    private final byte[] buffer;

    private final Lock blockingQueueLock = new ReentrantLock();

    /**
     * Signalled by writers, flush and close to wake the consumer in copyTo.
     */
    private final Condition isDataAvailable = blockingQueueLock.newCondition();

    /**
     * Signalled by copyTo after a drain to wake writers blocked on a full ring. close does not
     * signal it, so blocked writers notice closing only through their timed wait.
     */
    private final Condition isDataConsumed = blockingQueueLock.newCondition();

    /**
     * head is the next index to read, tail the next index to write, and size the count of unread
     * bytes. 0 <= size <= buffer.length, and tail equals (head + size) modulo the length.
     */
    private int head, tail, size = 0;

    /**
     * Set by flush and cleared by copyTo once seen, so several flushes before one drain yield a
     * single flush of the target.
     */
    private boolean isFlushing;

    private boolean isClosed;

    public BlockingDataOutputStream() {
        buffer = new byte[1024];
        head = tail = 0;
        isFlushing = false;
        isClosed = false;
    }

    @Override
    public void write(int b) throws IOException {
        blockingQueueLock.lock();
        try {

            // The one-second timed wait re-checks isClosed. Once closed, the loop exits even when
            // the ring is full, and the write then fails rather than overwrite unread bytes.
            while (size >= buffer.length && !isClosed) {
                isDataConsumed.await(1, TimeUnit.SECONDS);
            }
            if (size >= buffer.length) {
                throw new IOException("Stream closed while waiting for room to be made available");
            }

            // Only the low eight bits of b are stored, as OutputStream.write(int) specifies.
            buffer[tail] = (byte)(0xFF & b);
            tail = (tail + 1) % buffer.length;
            size++;
            isDataAvailable.signalAll();
        } catch (InterruptedException e) {
            throw new IOException("Interrupted why waiting for room to be made available", e);
        } finally {
            blockingQueueLock.unlock();
        }
    }

    @Override
    public void write(final byte[] b, int off, int len) throws IOException {

        Preconditions.checkNotNull(b);
        if ((off < 0) | (len < 0) | (off + len > b.length)) {
            throw new IndexOutOfBoundsException("Invalid offset or length: offset=" + off + ", length=" + len + ", actual buffer size=" + b.length);
        }

        // Copies in chunks. Each pass takes as much as the free space allows and releases the lock
        // between passes, so the consumer can drain in between.
        while (len > 0) {
            blockingQueueLock.lock();
            try {

                while (size >= buffer.length && !isClosed) {
                    isDataConsumed.await(1, TimeUnit.SECONDS);
                }
                if (size >= buffer.length) {
                    throw new IOException("Stream closed while waiting for room to be made available");
                }

                // Example: with 1024 bytes, tail=1000, size=100 and len=50, nbToCopy is 50. Since
                // 1050 >= 1024, 24 bytes go to indexes 1000-1023 and 26 to indexes 0-25, and tail
                // becomes 26.
                int nbToCopy = Math.min(len, buffer.length - size);
                if (nbToCopy + tail >= buffer.length) { // partial copy as we hit end of buffer
                    int nbUpper = buffer.length - tail;
                    System.arraycopy(b, off, buffer, tail, nbUpper);
                    System.arraycopy(b, off + nbUpper, buffer, 0, nbToCopy - nbUpper);
                }
                else { // full copy
                    System.arraycopy(b, off, buffer, tail, nbToCopy);
                }
                tail = (tail + nbToCopy) % buffer.length;
                size += nbToCopy;
                len -= nbToCopy;
                off += nbToCopy;

                isDataAvailable.signalAll();
            } catch (InterruptedException e) {
                throw new IOException("Interrupted why waiting for room to be made available", e);
            } finally {
                blockingQueueLock.unlock();
            }
        }

    }

    /**
     * Copies the buffered data to the given stream until this stream is closed and drained.
     */
    public void copyTo(OutputStream outs) throws IOException {
        int nbWrite = 0;
        byte[] outBuffer = new byte[this.buffer.length]; // temporary to reduce contention time
        while (true) {
            boolean forceFlush = false;
            boolean closing = false;
            blockingQueueLock.lock();
            try {

                // A flush request also ends the wait, so a flush is forwarded even when no data is
                // buffered.
                while (size <= 0 && !isClosed && !isFlushing) {
                    try {
                        isDataAvailable.await(1, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IOException("Interrupted why waiting for data to be made available", e);
                    }
                }

                if (size > 0) {
                    // Buffered data wraps when it reaches the end of the array. Example: head=1000
                    // and size=50 copies 24 bytes from the top and 26 from index 0, then head
                    // becomes 26.
                    if (size >= buffer.length - head) { // we're over buffer, need to span on it!
                        nbWrite = buffer.length - head;
                        System.arraycopy(buffer, head, outBuffer, 0, nbWrite);
                        System.arraycopy(buffer, 0, outBuffer, nbWrite, size - nbWrite);
                    }
                    else {
                        System.arraycopy(buffer, head, outBuffer, 0, size); // we copy to local buffer for limiting lock time
                    }
                    // nbWrite is set to the total here, after the wrapped branch used it to hold
                    // the upper part's length.
                    nbWrite = size;
                    head = (head + nbWrite) % buffer.length;
                    size = 0;
                    isDataConsumed.signalAll();
                }
                else {
                    nbWrite = 0;
                }
                forceFlush = isFlushing;
                isFlushing = false;
                // Close is honoured only once the ring is empty, so bytes written before close are
                // still delivered.
                if (size <= 0 && isClosed) {
                    closing = true;
                    isDataConsumed.signalAll();
                }
            } finally {
                blockingQueueLock.unlock();
            }

            // The last bytes are written and the target flushed before returning; the target
            // itself is not closed.
            if (closing) {
                if (nbWrite > 0) {
                    outs.write(outBuffer, 0, nbWrite);
                }
                outs.flush();
                return;
            }

            if (nbWrite > 0) {
                outs.write(outBuffer, 0, nbWrite);
                nbWrite = 0;
            }
            if (forceFlush) {
                outs.flush();
            }

        }
    }

    /**
     * Marks the stream as closed and wakes up the reader.
     */
    @Override
    public void close() {
        blockingQueueLock.lock();
        try {
            // Does not wait for the consumer to drain; copyTo delivers any pending bytes
            // afterwards.
            isClosed = true;
            isDataAvailable.signalAll();
        } finally {
            blockingQueueLock.unlock();
        }
    }

    /**
     * Asks the reader to flush the target stream.
     */
    @Override
    public void flush() throws IOException {
        blockingQueueLock.lock();
        try {
            isFlushing = true;
            isDataAvailable.signalAll();
        } finally {
            blockingQueueLock.unlock();
        }


    }
}
