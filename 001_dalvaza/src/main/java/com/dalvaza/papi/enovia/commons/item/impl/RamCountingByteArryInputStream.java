/*
 * Serves a byte array as an input stream and, on its first close, adds the array length to a
 * shared AtomicLong; after that, read, skip, available, mark and reset throw
 * IllegalStateException.
 */
package com.dalvaza.papi.enovia.commons.item.impl;

import java.io.ByteArrayInputStream;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Implementation of a {@link ByteArrayInputStream} that is aware its usage of RAM space.
 *
 */
public class RamCountingByteArryInputStream extends ByteArrayInputStream {
  /**
   * The shared counter the buffer length is added to on close.
   */
  private final AtomicLong ramSize;

  /**
   * @param buf the data to read
   * @param ramSize the RAM budget the buffer length is given back to on close
   */
  public RamCountingByteArryInputStream(byte[] buf, AtomicLong ramSize) {
    super(buf);
    this.ramSize = ramSize;
  }

  @Override
  public synchronized void close() {
    // Setting buf to null both marks the stream closed and keeps a second close or finalize from
    // adding the length twice.
    if (this.buf != null) {
      this.ramSize.addAndGet(this.buf.length);
      this.buf = null;
    }
  }

  /**
   * A stream that is never closed still adds its length once the garbage collector finalizes it.
   */
  @Override
  protected void finalize() throws Throwable {
    try {
      super.finalize();
    } finally {
      this.close();
    }
  }

  @Override
  public synchronized int read() {
    // Without this check, reading after close would fail inside ByteArrayInputStream because buf
    // is null.
    if (this.buf == null) {
      throw new IllegalStateException("Stream has been closed");
    }
    return super.read();
  }


  @Override
  public synchronized int read(byte[] b, int off, int len) {
    if (this.buf == null) {
      throw new IllegalStateException("Stream has been closed");
    }
    return super.read(b, off, len);
  }


  @Override
  public synchronized long skip(long n) {
    if (this.buf == null) {
      throw new IllegalStateException("Stream has been closed");
    }
    return super.skip(n);
  }

  @Override
  public synchronized int available() {
    if (this.buf == null) {
      throw new IllegalStateException("Stream has been closed");
    }
    return super.available();
  }

  @Override
  public void mark(int readAheadLimit) {
    if (this.buf == null) {
      throw new IllegalStateException("Stream has been closed");
    }
    super.mark(readAheadLimit);
  }

  @Override
  public synchronized void reset() {
    if (this.buf == null) {
      throw new IllegalStateException("Stream has been closed");
    }
    super.reset();
  }

}
