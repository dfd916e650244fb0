/*
 * Caps the size that files report and deliver at maxSize bytes, for files whose absolute path
 * matches filter (or for all files when filter is null). Children obtained through getChild,
 * enumerateFiles and the filters given to enumerateFiles are all rewrapped by wrapItem, so the cap
 * carries through a whole directory tree. length, getContents and getAdditionalMetas each check
 * the size and the pattern themselves. The streams returned for oversized files are wrapped so
 * reads stop at maxSize bytes.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.stream.ContentInputStream;
import com.dalvaza.papi.helper.stream.ContentStreamSafe;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * FileTruncatorWrapper.
 * 
 **/
public class FileTruncatorWrapper
  extends FileInterfaceGenericWrapper {

  /** Logger. */
  private static Logger logger = Logger.getLogger("connectors.filesystem");
    
  /**
   * A null pattern makes patternMatches return true, so every file is subject to truncation.
   */
  protected final Pattern filter;
  protected final long maxSize;
  
  /**
   * Rewraps each child as the iteration goes, so callers never see an uncapped child.
   */
  protected class FileTruncatorWrapperIterator
    implements Iterator<FileInterface> {
    
    protected final Iterator<FileInterface> parent;

    public FileTruncatorWrapperIterator(Iterator<FileInterface> parent) {
      logger.trace("created FileTruncatorWrapperIterator(" + getAbsolutePath() + ")");
      
      this.parent = parent;
    }

    @Override
    public boolean hasNext() {
      return this.parent.hasNext();
    }

    @Override
    public FileInterface next() {
      // The wrapped child is built before the trace call, so the logged path is the child's own
      // path.
      FileInterface next = wrapItem(this.parent.next());
      logger.trace("FileTruncatorWrapperIterator.next(" + next.getAbsolutePath() + ")");
      return next;
    }

    @Override
    public void remove() {
      parent.remove();
    }
  }
  
  /**
   * Returned only for files that need truncating. It reports a capped stream length and hands out
   * streams that stop at maxSize.
   */
  protected class FileTruncatorWrapperContentStreamSafe
    implements ContentStreamSafe {

    protected final ContentStreamSafe parent;

    /**
     * Tracks in offs how many bytes have passed, and reports end of stream once offs reaches
     * maxSize, even if the underlying stream has more data.
     */
    protected class InputStreamWrapper
      extends InputStream {
      
      protected final InputStream parent;
      protected long              offs = 0;
      
      public InputStreamWrapper(InputStream parent) {
        logger.trace("created InputStreamWrapper(" + getAbsolutePath() + ")");
        
        this.parent = parent;
      }
      
      @Override
      public int available()
        throws IOException {
        
        int parentAvailable = this.parent.available();
        // Example: maxSize 100 and offs 95 give max 5, so a parent reporting 40 available bytes is
        // reported as 5.
        long max = maxSize - this.offs;
        
        return parentAvailable < max ? parentAvailable : (int) max;
      }
      
      @Override
      public int read()
          throws IOException {
        logger.trace("InputStreamWrapper.read()");

        int n = -1;
        // At or beyond the cap no byte is read from the parent and -1 is returned. End of stream
        // from the parent (-1) does not advance offs.
        if(this.offs < maxSize) {
          if((n = this.parent.read()) >= 0) {
            ++this.offs;
          }
        }
        return n;
      }
      
      @Override
      public int read(byte[] b, int off, int len)
        throws IOException {

        int n;
        if(this.offs < maxSize) {
          long max = maxSize - this.offs;
          
          // The request is shrunk to what remains under the cap. Example: maxSize 100, offs 95 and
          // len 20 read at most 5 bytes. The cast is within int range because max is below len.
          int readable = (len < max ? len : (int) max);
          n = this.parent.read(b, off, readable);
          logger.trace("InputStreamWrapper.read(" + len + ") == " + n);

          if(n > 0) {
            this.offs += n;
          }
        } else {
          logger.trace("InputStreamWrapper.read(" + len + ") == EOF");
          n = -1; // EOF
        }

        return n;
      }
      
      @Override
      public int read(byte[] b)
          throws IOException {
        return this.read(b, 0, b.length);
      }
      
      /**
       * No mark or reset is offered, because a reset on the parent would leave offs out of step
       * with the bytes actually delivered.
       */
      @Override
      public boolean markSupported() {
        return false;
      }

      @Override
      public long skip(long n)
        throws IOException {

        long max = maxSize - this.offs;
        
        // Skipping is capped like reading, and offs advances only by the count the parent reports
        // as skipped.
        n = (n < max ? n : max);
        n = this.parent.skip(n);
        
        if(n > 0) {
          this.offs += n;
        }
        
        return n;
      }
    }
    
    protected class ContentInputStreamWrapper
      implements ContentInputStream {

      protected final ContentInputStream parent;
      protected InputStream              stream;

      public ContentInputStreamWrapper(ContentInputStream parent) {
        logger.trace("created ContentInputStreamWrapper(" + getAbsolutePath() + ")");
        
        this.parent = parent;
      }
      
      @Override
      public long getLength() {
        long length = this.parent.getLength();
        // Reports the smaller of the real length and maxSize, for example 250 becomes 100 when
        // maxSize is 100.
        return (length <= maxSize ? length : maxSize);
      }
      
      @Override
      public InputStream getStreamReference() {
        // The capped stream is created once and cached, so repeated calls share one byte count.
        // Closing goes to the parent wrapper only.
        if (this.stream == null)
            this.stream = new InputStreamWrapper(this.parent.getStreamReference());
        return this.stream;
      }
      
      @Override
      public void close()
        throws IOException {
        this.parent.close();
      }
    }
    
    public FileTruncatorWrapperContentStreamSafe(ContentStreamSafe parent) {
      this.parent = parent;
    }
    
    @Override
    public boolean canRead() {
      return this.parent.canRead();
    }

    @Override
    public ContentInputStream getContentInputStream()
        throws IOException {
      return new ContentInputStreamWrapper(this.parent.getContentInputStream());
    }

    @Override
    public InputStream getStream() {
      // Unlike getStreamReference, each call wraps a fresh parent stream with its own count
      // starting at zero.
      return new InputStreamWrapper(this.parent.getStream());
    }

    @Override
    public long getStreamLength() {
      long length = this.parent.getStreamLength();
      return (length <= maxSize ? length : maxSize);
    }
  }

  /**
   * Wraps the filter so that it is given wrapped items.
   */
  protected class FileInterfaceFilterWrapper
    implements FileInterfaceFilter {

    protected final FileInterfaceFilter parent;

    public FileInterfaceFilterWrapper(FileInterfaceFilter parent) {
      this.parent = parent;
    }

    @Override
    public boolean accept(FileInterface f)
      throws IOException {
      // The caller's filter receives the wrapped item. Its length() call therefore sees the capped
      // size: FileNameFilter's maxSize check, for example, accepts a matching file that is over
      // this cap. A null filter accepts everything.
      FileInterface wrapped = wrapItem(f);
      return (this.parent != null ? this.parent.accept(wrapped) : true);
    }
  }

  public FileTruncatorWrapper(FileInterface parent, Pattern filter, long maxSize) {
    super(parent);
    logger.trace("created FileTruncatorWrapper(" + getAbsolutePath() + ")");
    
    this.filter  = filter;
    this.maxSize = maxSize;
  }

  public FileTruncatorWrapper(FileInterface parent, long maxSize) {
    this(parent, null, maxSize);
  }
  
  /**
   * Children get the same pattern and cap as this wrapper, which is how the cap spreads down the
   * tree.
   */
  protected FileInterface wrapItem(FileInterface item) {
    return new FileTruncatorWrapper(item, this.filter, this.maxSize);
  }
  
  @Override
  public Iterator<FileInterface> enumerateFiles(FileInterfaceFilter filter)
    throws IOException {
    FileInterfaceFilter wrapped = new FileInterfaceFilterWrapper(filter);
    return new FileTruncatorWrapperIterator(parent.enumerateFiles(wrapped));
  }

  @Override
  public Iterator<FileInterface> enumerateFiles()
    throws IOException {
    return new FileTruncatorWrapperIterator(this.parent.enumerateFiles());
  }
  
  @Override
  public FileInterface getChild(String name) {
    logger.trace(getClass().getName() + ".getChild(" + name + ")");
    return wrapItem(this.parent.getChild(name));
  }
  
  protected boolean patternMatches() {
    // Matches against the full absolute path of the wrapped file, not only its name.
    return (this.filter == null ||
        this.filter.matcher(this.parent.getAbsolutePath()).matches());
  }
  
  @Override
  public ContentStreamSafe getContents()
    throws Exception {
    ContentStreamSafe stream = parent.getContents();
    // Both conditions are needed. A matching file of at most maxSize bytes, or any file that does
    // not match, gets the parent's stream back unwrapped.
    if(this.patternMatches() && stream.getStreamLength() > this.maxSize) {
      logger.trace("will truncate " + this.parent.getAbsolutePath() +
                   " to " + Long.toString(this.maxSize) + " Bytes");
      return new FileTruncatorWrapperContentStreamSafe(stream);
    } else {
      if (!patternMatches())
        logger.trace("will not truncate " + this.parent.getAbsolutePath() + " (no match)");
      else
        logger.trace("will not truncate " + this.parent.getAbsolutePath() + " (size is ok)");
    }

    return stream;
  }

  @Override
  public long length()
    throws IOException {
    long length = this.parent.length();

    boolean sizeTooLarge = length > this.maxSize;
    if(logger.isTraceEnabled() && sizeTooLarge) {
      if (this.patternMatches()) {
        logger.trace("length too large: " + parent.getAbsolutePath() + " matches " + String.valueOf(this.filter));
      } else {
        logger.trace("length too large: " + parent.getAbsolutePath() + " does not matches " + this.filter.toString());
      }
    }
    // Example: a 250-byte matching file with maxSize 100 reports 100, and a non-matching file
    // reports 250.
    if(sizeTooLarge && this.patternMatches()) {
      length = this.maxSize;
    }

    return length;
  }

  @Override
  public Meta [] getAdditionalMetas()
    throws IOException {
    long length = this.parent.length();

    // Uses the same test as getContents, so the truncation metas appear exactly when the content
    // stream is capped.
    boolean sizeTooLarge = length > this.maxSize && this.patternMatches();
    Meta [] metas = super.getAdditionalMetas();
    int size = (metas != null ? metas.length : 0);
    // One extra slot is for file_size, and two more are for the truncation metas. Example: three
    // parent metas with truncation give an array of six: the copies at 0 to 2, then file_size,
    // file_is_truncated and file_truncated_size.
    Meta [] newMetas = new Meta [size + 1 + (sizeTooLarge ? 2 : 0)];

    int i;
    for(i = 0; i < size; ++i) {
      newMetas[i] = metas[i];
    }
    // file_size carries the parent's real length, not the capped value that length() returns.
    newMetas[i++] = new Meta("file_size", Long.toString(this.parent.length()));
    // Set only for matching files larger than maxSize, consistent with getContents.
    if(sizeTooLarge) {
      newMetas[i++] = new Meta("file_is_truncated", Boolean.toString(sizeTooLarge));
      newMetas[i++] = new Meta("file_truncated_size", Long.toString(this.maxSize));
    }
    return newMetas;
  }
}
