/*
 * Buffers document commands per calling thread and forwards them in batches to the wrapped PushAPI
 * held in parent. Each producing method takes the read side of the producers lock, finds or
 * creates the calling thread's TOperationBuffer in threadBuffer, and queues the command in one of
 * four TBuffers (add, delete, update, update-metas). A TBuffer is sent as a list call when it
 * fills, or when another TBuffer of the same thread already holds the same URI. Calls that need
 * all pending work sent first use flushAll under the write lock, and a thread-local finalizer item
 * queues the ids of dead threads in cleaners so that flushDeadBuffers can later remove and send
 * their buffers.
 */
package com.dalvaza.papi.helper.pipe.buffered;

import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.KeyValuesContainer;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PartContainer;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.pipe.PipedPushAPI;
import com.dalvaza.papi.helper.pipe.PushAPIPluginFactoryTools;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

/**
* This PushAPI buffer implements a per-thread buffer around another PushAPI.<br>
* After a &quot;addDocument&quot; or &quot;updateDocument&quot; call, the buffer is flushed only if necessary :
* <ul>
* <li>if buffer is full, <i>i.e.</i> count of pending commands reaches {@link #maxDocuments}, or if estimated size of pending commands reaches {@link #maxBytes}.</li>
* <li>if the call targets a uri which is pending in another operation buffer.</li>
* </ul>
* Deletions are flushed immediately. Before sync, checkpoint, push session and indexing job calls,
* a {@link #flushAll()} call is automatically executed.
*/
public class BufferedPushAPI extends PipedPushAPI implements Flushable, Closeable {

  /**
   * Command limit for each TBuffer; the plugin factory treats zero or less as no buffering at all.
   */
  public static final int defaultMaxDocuments = 1000;
  /**
   * 8 MiB, that is 8388608 estimated bytes for each TBuffer.
   */
  public static final long defaultMaxBytes = 1024L*1024L*8L;

  public BufferedPushAPI(PushAPI parent) {
    this(parent, defaultMaxDocuments);
  }

  public BufferedPushAPI(PushAPI parent, int maxDocuments) {
    this(parent, maxDocuments, defaultMaxBytes);
  }

  /**
   * The map, lock and queue start empty; a thread's buffer is only created on its first command.
   */
  public BufferedPushAPI(PushAPI parent, int maxDocuments, long maxBytes) {
    super(parent);
    this.debug("Created BufferedPushAPI: maxDocuments=" + maxDocuments + " maxBytes=" + maxBytes + " in thread id=" + this.getThreadBufferKey());
    this.maxDocuments = maxDocuments;
    this.maxBytes = maxBytes;
    notifier = new BufferedPushAPINotify();
    threadBuffer = new ConcurrentHashMap<Long, TOperationBuffer>();
    producers = new ReentrantReadWriteLock();
    cleaners = new ConcurrentLinkedQueue<Long>();
  }

  /**
   * Reads MaxDocuments and MaxBytes from the key/value pairs and falls back to the defaults. When
   * MaxDocuments is zero or negative, the given PushAPI is returned unwrapped, so no buffering
   * layer is added.
   */
  public static PushAPI createPushAPIPlugin(PushAPI papi, String[] keys, String[] values) throws Exception {
    // MaxDocuments
    int maxDocuments = PushAPIPluginFactoryTools.getInt(keys, values, "MaxDocuments", BufferedPushAPI.defaultMaxDocuments);
    // MaxBytes per buffer
    long maxBytes = PushAPIPluginFactoryTools.getLong(keys, values, "MaxBytes", BufferedPushAPI.defaultMaxBytes);
    if (maxDocuments > 0) {
      return new BufferedPushAPI(papi, maxDocuments, maxBytes);
    }
    return papi;
  }

  /**
   * These limits apply to each of the four TBuffers of every thread buffer, so one thread may hold
   * up to four times maxDocuments pending commands.
   */
  protected final int maxDocuments;
  protected final long maxBytes;

  /**
   * Fixed estimated bytes charged once per document in documentSize and again per command in
   * pushCommand.
   */
  protected static final int DOCUMENT_OVERHEAD_PENALTY = 1024;
  /**
   * Fixed estimated bytes charged for each container, part, meta, directive value and directive
   * key.
   */
  protected static final int ELEMENT_OVERHEAD_PENALTY = 128;
  /**
   * Receives the notice that a thread holding a buffer has ended.
   */
  public interface Notifiable {
    public void signal();
  }

  /**
   * This class implements the thread local holder which notifies parent that it is about to die.
   */
  protected static class ThreadVarFinalizerItem implements Closeable {

    public ThreadVarFinalizerItem(Notifiable parent) {
      this.parent = parent;
    }

    /**
     * Captured at construction, which happens inside ThreadLocal.get on the owning thread.
     * Finalization runs on another thread, so this stored id, not the current one, names the dead
     * thread.
     */
    protected final long ownerId = Thread.currentThread().getId();

    /**
     * Forwards at most once, since parent is set to null after the first call. A
     * BufferedPushAPINotify gets the stored owner id instead of the id of the thread running
     * close.
     */
    public void close() throws IOException {
      if (parent != null) {
        if (parent instanceof BufferedPushAPINotify) {
          ((BufferedPushAPINotify) parent).signal(ownerId);
        } else {
          parent.signal();
        }
        parent = null;
      }
    }

    /**
     * Runs when the garbage collector reclaims the item after its owning thread has ended and
     * dropped its thread-local value, which is what turns a thread's death into a signal.
     */
    @Override
    protected void finalize() throws IOException {
      this.close();
    }

    protected Notifiable parent;
  }

  /**
   * gets thread variable with a notification hook. when the thread variable dies (not
   * valid anymore), due to the thread having died too, then the ThreadVarFinalizerItem#close()
   * method is called when the item is finalized and the signal() call is
   * forwarded to the parent.
   */
  protected static class ThreadVarFinalizer {

    protected Notifiable parent;

    public ThreadVarFinalizer(Notifiable parent) {
      this.parent = parent;
    }

    /**
     * Each thread gets its own item on its first get, and every item is bound to the shared
     * parent.
     */
    private ThreadLocal<ThreadVarFinalizerItem> loc = new ThreadLocal<ThreadVarFinalizerItem>() {
        @Override
        protected synchronized  ThreadVarFinalizerItem initialValue() {
          return new ThreadVarFinalizerItem(parent);
        }
      };


    public ThreadVarFinalizerItem get() {
      return loc.get();
    }

    /**
     * Forces creation of the calling thread's item so that its finalizer can fire once the thread
     * is gone.
     */
    public void register() {
      this.get();
    };
  }

  /**
   * Buffer of pending commands of one kind, bounded by a count of commands and
   * an estimated size in bytes.
   */
  protected static class TBuffer {

    /**
     * Copies the first elements of an array into a new array of the same component type,
     * rejecting null elements.
     */
    protected static class Arrays<T> {
      protected final T[] t;
      public Arrays(T[] t) {
        this.t = t;
      }
      /**
       * Builds the result with the runtime component type of the source, so a Document[] source
       * yields a Document[]; count must not exceed the source length. A null among the first count
       * elements aborts the copy with ArrayIndexOutOfBoundsException.
       */
      public T[] copyOf(int count) {
        @SuppressWarnings("unchecked") T[] array =
          (T[]) Array.newInstance(t.getClass().getComponentType(), count);
        for (int i = 0 ; i < count ; ++i) {
          if (t[i] == null) {
            throw new ArrayIndexOutOfBoundsException("illegal null object");
          }
          array[i] = t[i];
        }
        return array;
      }
      public T[] copyOf() {
        return copyOf(t.length);
      }
    }


    /**
     * size is the slot count of each parallel array, and maxBytes is the ceiling for the byte
     * estimate.
     */
    public TBuffer(int size, long maxBytes) {
      this.size = size;
      this.maxBytes = maxBytes;
      init();
    }


    /**
     * urisSeen is created before clear, which uses it. With currentIndex still 0, clear only
     * resets the counters and the set.
     */
    protected void init() {
      documents = new Document[size];
      uris = new String[size];
      fields = new String[size][];
      stamps = new String[size];
      metaContainers = new MetaContainer[size];
      urisSeen = new HashSet<String>();
      clear();
    }

    /**
     * Only slots below currentIndex were ever filled, so nulling them releases every held
     * reference before the slots are reused.
     */
    protected void clear() {
      for (int i = 0 ; i < this.currentIndex ; ++i) {
        documents[i] = null;
        uris[i] = null;
        fields[i] = null;
        stamps[i] = null;
        metaContainers[i] = null;
      }
      this.currentIndex = 0;
      this.currentBytes = 0;
      urisSeen.clear();
    }

    /**
     * Null URIs are not recorded, so seenUri on a null URI returns false.
     */
    protected void recordUri(String uri) {
      if (uri != null) {
        urisSeen.add(uri);
      }
    }

    public boolean seenUri(String uri) {
      return urisSeen.contains(uri);
    }

    public boolean isEmpty() {
      return currentIndex == 0;
    }

    /**
     * With the defaults, 1000 commands estimated at 3563 bytes each total 3563000 bytes, so the
     * slot limit trips first; commands averaging more than about 8389 bytes reach the byte limit
     * before 1000 slots are used.
     */
    public boolean isFull() {
      return (currentIndex == size) || (currentBytes >= maxBytes);
    }

    public int getCount() {
      return currentIndex;
    }

    /// rough estimation of the memory used by a document
    protected static long documentSize(Document document) {
      // Example: one part of length 1000, one meta named "a" with value "bc" and no directive
      // container give 128+1000+128 for the parts, 128+3+128 for the metas and 1024, in all 2539.
      long size = 0;
      PartContainer pc = document.getPartContainer();
      if (pc != null) {
        size += ELEMENT_OVERHEAD_PENALTY;
        for (Part p : pc) {
          size += p.getLength();
          size += ELEMENT_OVERHEAD_PENALTY;
        }
      }
      MetaContainer mc = document.getMetaContainer();
      if (mc != null) {
        size += ELEMENT_OVERHEAD_PENALTY;
        for (Meta meta : mc) {
          size += meta.getName().length() + meta.getValue().length();
          size += ELEMENT_OVERHEAD_PENALTY;
        }
      }
      KeyValuesContainer<String, String> dc = document.getDirectiveContainer();
      if (dc != null) {
        size += ELEMENT_OVERHEAD_PENALTY;
        // Each directive value costs its key length, its own length (zero when null) and 128, and
        // each key adds a further 128; key "k" with values "x" and null costs 130+129+128 = 387.
        for (Map.Entry<String, List<String>> entry : dc) {
          for (String value : entry.getValue()) {
            size += entry.getKey().length() + (value != null ? value.length() : 0);
            size += ELEMENT_OVERHEAD_PENALTY;
          }
          size += ELEMENT_OVERHEAD_PENALTY;
        }
      }
      size += DOCUMENT_OVERHEAD_PENALTY;
      return size;
    }

    /**
     * Charges the slot just filled by a push method, then advances currentIndex. A push must not
     * go into a full buffer, since the slot is written first and would run past the arrays;
     * TOperationBuffer requests a flush of a buffer in the same call that filled it. An add of the
     * 2539-byte document above costs 2539+1024 = 3563, and its URI is not counted because only the
     * document slot is set.
     */
    protected boolean pushCommand() {
      // try to guess how much ram was used by the document around the bytes (chars)
      if (documents[currentIndex] != null) {
        currentBytes += documentSize(documents[currentIndex]);
      }
      if (uris[currentIndex] != null) {
        currentBytes += uris[currentIndex].length();
      }
      if (fields[currentIndex] != null) {
        for (String f : fields[currentIndex]) {
          if (f != null) {
            currentBytes += f.length();
          }
        }
      }
      if (stamps[currentIndex] != null) {
        currentBytes += stamps[currentIndex].length();
      }
      if (metaContainers[currentIndex] != null) {
        for (Meta meta : metaContainers[currentIndex]) {
          String name = meta.getName();
          String value = meta.getValue();
          if (name != null) {
            currentBytes += name.length();
          }
          if (value != null) {
            currentBytes += value.length();
          }
        }
      }
      currentBytes += DOCUMENT_OVERHEAD_PENALTY;
      ++currentIndex;
      return this.isFull();
    }

    /**
     * push command. Returns true if the buffer is full afterwards.
     * @param document document to add
     */
    public boolean pushAddDocument(Document document) {
      String uri = document.getUri();
      assert (uri != null);
      recordUri(uri);
      documents[currentIndex] = document;
      return this.pushCommand();
    }
    /**
     * doc and fields share one slot index, so executeUpdateDocument pairs them by position.
     */
    public boolean pushUpdateDocument(Document doc, String[] fields)
    {
      String uri = doc.getUri();
      assert (uri != null);
      recordUri(uri);
      documents[currentIndex] = doc;
      this.fields[currentIndex] = fields;
      return this.pushCommand();
    }
    /**
     * The URI is given directly rather than taken from a document, so it goes in the uris slot and
     * counts toward the byte estimate.
     */
    public boolean pushUpdateDocumentMetas(String uri, String stamp, MetaContainer metaContainer)
    {
      recordUri(uri);
      uris[currentIndex] = uri;
      stamps[currentIndex] = stamp;
      metaContainers[currentIndex] = metaContainer;
      return this.pushCommand();
    }
    /**
     * Only the URI is stored, yet the command still costs its URI length plus 1024.
     */
    public boolean pushDeleteDocument(String uri)
    {
      recordUri(uri);
      uris[currentIndex] = uri;
      return this.pushCommand();
    }
    /**
     * Copies the filled prefix before the call so the parent receives an array of exactly the
     * pending count. Clearing in finally empties the buffer whether or not the parent call
     * succeeds.
     */
    public void executeAddDocument(PushAPI parent) throws PushAPIException {
      if (!isEmpty()) {
        Document[] pdocs = new Arrays<Document>(documents).copyOf(currentIndex);
        try {
          parent.addDocumentList(pdocs);
        } finally {
          clear();
        }
      }
    }
    /**
     * Documents and their field arrays are sent as two parallel arrays of equal length.
     */
    public void executeUpdateDocument(PushAPI parent) throws PushAPIException {
      if (!isEmpty()) {
        Document[] pdocs = new Arrays<Document>(documents).copyOf(currentIndex);
        String[][] pfields = new Arrays<String[]>(fields).copyOf(currentIndex);
        try {
          parent.updateDocumentList(pdocs, pfields);
        } finally {
          clear();
        }
      }
    }
    @Deprecated
    public void executeUpdateDocumentMetas(PushAPI parent) throws PushAPIException {
      if (!isEmpty()) {
        String[] puris = new Arrays<String>(uris).copyOf(currentIndex);
        // A stamp may be null, so the stamps are copied as they are.
        String[] pstamps = java.util.Arrays.copyOf(stamps, currentIndex);
        MetaContainer[] pmetaContainers = new Arrays<MetaContainer>(metaContainers).copyOf(currentIndex);
        try {
          parent.updateDocumentMetasList(puris, pstamps, pmetaContainers);
        } finally {
          clear();
        }
      }
    }
    public void executeDeleteDocument(PushAPI parent) throws PushAPIException {
      if (!isEmpty()) {
        String[] puris = new Arrays<String>(uris).copyOf(currentIndex);
        try {
          parent.deleteDocumentList(puris);
        } finally {
          clear();
        }
      }
    }


    /* Members */
    protected Document[] documents;
    /**
     * Filled by delete and meta-update commands; add and update commands leave their slot null.
     */
    protected String[] uris;
    protected String[][] fields;
    protected String[] stamps;
    protected MetaContainer[] metaContainers;
    protected final int size;
    protected final long maxBytes;
    /**
     * Number of filled slots, which is also the index of the next slot to fill.
     */
    protected int currentIndex;
    /**
     * Estimated bytes of all filled slots, reset to zero by clear.
     */
    protected long currentBytes;
    /**
     * URIs of every pending command, used to detect conflicts between buffers.
     */
    protected HashSet<String> urisSeen;
  };


  /**
   * Holds one thread's four TBuffers and decides after each push which of them must be sent to the
   * parent. Its public methods are synchronized, so a buffer reached from another thread, as in
   * dead-buffer cleanup, is not worked on by two of them at once.
   */
  protected class TOperationBuffer {

    /**
     * Thrown by the push methods to hand control to the flush path; the synchronized callers catch
     * it.
     */
    public class NeedFlushException extends Exception {};


    public TOperationBuffer(int size, long maxBytes) {
      add = new TBuffer(size, maxBytes);
      del = new TBuffer(size, maxBytes);
      update = new TBuffer(size, maxBytes);
      updateMetas = new TBuffer(size, maxBytes);
    }

    /**
     * One bit per TBuffer, so that several buffers can be requested at once; NEED_FLUSH_ALL is 15.
     */
    public static final int NEED_FLUSH_NONE = 0;
    public static final int NEED_FLUSH_ADD = 1;
    public static final int NEED_FLUSH_DEL = 1 << 1;
    public static final int NEED_FLUSH_UPDATE = 1 << 2;
    public static final int NEED_FLUSH_UPDATE_METAS = 1 << 3;
    public static final int NEED_FLUSH_ALL = NEED_FLUSH_ADD | NEED_FLUSH_DEL | NEED_FLUSH_UPDATE | NEED_FLUSH_UPDATE_METAS;

    /**
     * Slot FIRST_FLUSH gathers buffers that share a URI with the new command, and slot
     * SECOND_FLUSH gathers buffers that became full. executeFlushOperation handles the first slot
     * before the second.
     */
    protected int [] flush = { NEED_FLUSH_NONE, NEED_FLUSH_NONE };

    /**
     * Returns the bits of the buffers outside exclude that hold uri. Excluding the pushing
     * operation lets repeated commands of one kind for the same URI stay batched.
     */
    protected int getOperationsToFlush(String uri, int exclude) {
      int flags = 0;
      if (((exclude & NEED_FLUSH_DEL) == 0) && del.seenUri(uri)) { flags |= NEED_FLUSH_DEL; }
      if (((exclude & NEED_FLUSH_ADD) == 0) && add.seenUri(uri)) { flags |= NEED_FLUSH_ADD; }
      if (((exclude & NEED_FLUSH_UPDATE) == 0) && update.seenUri(uri)) { flags |= NEED_FLUSH_UPDATE; }
      if (((exclude & NEED_FLUSH_UPDATE_METAS) == 0) && updateMetas.seenUri(uri)) { flags |= NEED_FLUSH_UPDATE_METAS; }
      return flags;
    }

    protected void throwIfFlushNeeded() throws NeedFlushException {
      if ((flush[FIRST_FLUSH] != NEED_FLUSH_NONE) ||
          (flush[SECOND_FLUSH] != NEED_FLUSH_NONE)) {
        throw new NeedFlushException();
      }
    }

    /**
     * The command is already stored in its own buffer when this runs, because the full flag
     * argument comes from that push. Example: an add of "u", then a delete of "u":
     * getOperationsToFlush("u", NEED_FLUSH_DEL) returns NEED_FLUSH_ADD, so the pending adds go out
     * while the delete stays queued after them.
     */
    protected void pushAny(int operation, String uri, boolean full)
      throws NeedFlushException {
      assert (uri != null);
      flush[FIRST_FLUSH] |= getOperationsToFlush(uri, operation);
      flush[SECOND_FLUSH] |= full ? operation : 0;
      throwIfFlushNeeded();
    }

    protected void pushAddDocument(Document document) throws NeedFlushException {
      pushAny(NEED_FLUSH_ADD, document.getUri(), add.pushAddDocument(document));
    }

    protected void pushUpdateDocument(Document document, String[] fields)
      throws NeedFlushException {
      pushAny(NEED_FLUSH_UPDATE, document.getUri(), update.pushUpdateDocument(document, fields));
    }

    protected void pushUpdateDocumentMetas(String uri, String stamp, MetaContainer metaContainer)
      throws NeedFlushException {
      pushAny(NEED_FLUSH_UPDATE_METAS, uri, updateMetas.pushUpdateDocumentMetas(uri, stamp, metaContainer));
    }

    protected void pushDeleteDocument(String uri) throws NeedFlushException {
      pushAny(NEED_FLUSH_DEL, uri, del.pushDeleteDocument(uri));
    }

    protected static final int FIRST_FLUSH = 0;
    protected static final int SECOND_FLUSH = 1;

    /**
     * Walks the two slots in order and, within each, sends the add, delete, update and
     * update-metas buffers whose bit is set. Each finally clears the buffer and its bit even when
     * the parent call throws, so a failing batch is dropped rather than retried.
     */
    protected void executeFlushOperation(PushAPI parent) throws PushAPIException {
      for (int i = 0 ; i < flush.length ; ++i) {
        if ((flush[i] & NEED_FLUSH_ADD) != 0) {
          try {
            if (add.getCount() != 0) {
              debug("add: executing flush of " + add.getCount());
              add.executeAddDocument(parent);
            }
          } finally {
            add.clear();
            flush[i] &= ~NEED_FLUSH_ADD;
          }
        }
        if ((flush[i] & NEED_FLUSH_DEL) != 0) {
          try {
            if (del.getCount() != 0) {
              debug("del: executing flush of " + del.getCount());
              del.executeDeleteDocument(parent);
            }
          } finally {
            del.clear();
            flush[i] &= ~NEED_FLUSH_DEL;
          }
        }
        if ((flush[i] & NEED_FLUSH_UPDATE) != 0) {
          try {
            if (update.getCount() != 0) {
              debug("update: executing flush of " + update.getCount());
              update.executeUpdateDocument(parent);
            }
          } finally {
            update.clear();
            flush[i] &= ~NEED_FLUSH_UPDATE;
          }
        }
        if ((flush[i] & NEED_FLUSH_UPDATE_METAS) != 0) {
          try {
            if (updateMetas.getCount() != 0) {
              debug("update-metas: executing flush of " + updateMetas.getCount());
              updateMetas.executeUpdateDocumentMetas(parent);
            }
          } finally {
            updateMetas.clear();
            flush[i] &= ~NEED_FLUSH_UPDATE_METAS;
          }
        }
        if (flush[i] != 0) {
          // every requested flag must have been cleared above
          throw new RuntimeException();
        }
      }
    }

    /**
     * A full or conflicting buffer is flushed before the method returns, so on normal return both
     * flag slots are back to none.
     */
    public synchronized void addDocument(PushAPI parent, Document document)
      throws PushAPIException {
      debug(".. addDocument()");
      try {
        pushAddDocument(document);
      } catch (NeedFlushException e) {
        debug("Thread: addDocument: one or more buffers are full for id=" + Thread.currentThread().getId());
        executeFlushOperation(parent);
      }
    }

    public synchronized void updateDocument(PushAPI parent, Document document, String[] fields) throws PushAPIException {
      debug(".. updateDocument()");
      try
      {
        pushUpdateDocument(document, fields);
      } catch (NeedFlushException e)
      {
        debug("Thread: updateDocument: one or more buffers are full for id=" + Thread.currentThread().getId());
        executeFlushOperation(parent);
      }
    }

    public synchronized void updateDocumentMetas(PushAPI parent, String uri, String stamp, MetaContainer metaContainer) throws PushAPIException {
      debug(".. updateDocumentMetas()");
      try {
        pushUpdateDocumentMetas(uri, stamp, metaContainer);
      } catch (NeedFlushException e) {
        debug("Thread: updateDocumentMetas: one or more buffers are full for id=" + Thread.currentThread().getId());
        executeFlushOperation(parent);
      }

    }

    public synchronized void deleteDocument(PushAPI parent, String uri) throws PushAPIException {
      debug(".. deleteDocument()");
      try {
        pushDeleteDocument(uri);
      } catch (NeedFlushException e) {
        debug("Thread: deleteDocument: one or more buffers are full for id=" + Thread.currentThread().getId());
        executeFlushOperation(parent);
      }
    }

    /**
     * Requests every buffer in the second slot while keeping any first-slot bits, so conflicting
     * buffers still go out first; empty buffers are skipped by the count checks.
     */
    public synchronized void flush(PushAPI parent) throws PushAPIException {
      debug(".. flush()");
      flush[SECOND_FLUSH] = NEED_FLUSH_ALL;
      executeFlushOperation(parent);
    }

    protected final TBuffer add;
    protected final TBuffer del;
    protected final TBuffer update;
    protected final TBuffer updateMetas;
  };
  /**
   * Connects a thread's death to the outer instance's cleanup queue.
   */
  protected class BufferedPushAPINotify implements Notifiable {
    public BufferedPushAPINotify() {
    }

    /**
     * Called when a thread's buffer is created, so each buffering thread gets a finalizer item.
     */
    public void register() {
      debug("Thread: new registration for id=" + getThreadBufferKey());
      tFinaliser.register();
    };

    public void signal() {
      signal(getThreadBufferKey());
    }

    /**
     * Checks under the read lock whether the dead thread has a buffer. If it does, the method
     * drops the read lock and takes the write lock, which waits until nobody holds the read side.
     * It then re-takes the read lock, as a write holder may, and checks again because the buffer
     * may have been removed meanwhile. The outer finally releases that re-taken read lock after
     * the write lock.
     */
    private void signal(long threadId) {
      // one thread is dying, lock everything and save this thread's id for later cleanup.
      ReadLock lock = producers.readLock();

      lock.lock();
      try {
        if (threadBuffer.get(threadId) != null) {
          lock.unlock();
          WriteLock wlock = producers.writeLock();
          wlock.lock();
          lock.lock();
          try {
            if (threadBuffer.get(threadId) != null) {
              // Only the id is queued; the buffer stays in threadBuffer until flushDeadBuffers
              // removes and sends it.
              cleaners.add(threadId);
              debug("Thread: pending buffers registered for dead id=" + getThreadBufferKey());
            } else {
              debug("Thread: no resource to release for dead id=" + getThreadBufferKey() + " (object disappeared)");
            }
          } finally {
            wlock.unlock();
          }
        } else {
          debug("Thread: no resource to release for dead id=" + getThreadBufferKey());
        }
      } finally {
        lock.unlock();
      }
    }

    /**
     * Each notifier owns one thread-local, so finalizer items are per thread and per
     * BufferedPushAPI.
     */
    protected ThreadVarFinalizer tFinaliser = new ThreadVarFinalizer(this);
  }

  protected long getThreadBufferKey() {
    return Thread.currentThread().getId();
  }

  /**
   * Only the calling thread adds an entry under its own id, so the get-then-put cannot race with
   * another creator. A new buffer also registers the thread's finalizer item.
   */
  protected TOperationBuffer getThreadBuffer(ReadLock lock, boolean create) {
    long id = getThreadBufferKey();
    TOperationBuffer result = threadBuffer.get(id);
    if ((result == null) && (create)) {
      result = new TOperationBuffer(this.maxDocuments, this.maxBytes);
      threadBuffer.put(id, result);
      notifier.register();
    }
    return result;
  }

  protected TOperationBuffer getThreadBuffer(ReadLock lock) {
    return getThreadBuffer(lock, true);
  }

  /**
   * Drains cleaners until remove throws NoSuchElementException on the empty queue, which ends the
   * loop. Each buffer is taken out of the map under the read lock and flushed outside it; ids
   * whose buffer is already gone are skipped.
   */
  protected void flushDeadBuffers() throws PushAPIException {
    try {
      for (;;) {
        long id = cleaners.remove();
        debug("flush: dead resource found for id=" + id + " in thread id=" + this.getThreadBufferKey());
        TOperationBuffer tb = null;
        ReadLock lock = producers.readLock();
        lock.lock();
        try {
          tb = threadBuffer.remove(id);
        } finally {
          lock.unlock();
        }

        if (tb != null) {
          tb.flush(parent);
        }
      }
    } catch (NoSuchElementException e) {
      return;
    }
  }

  /**
   * Sends every pending command of the calling thread, creating an empty buffer if it had none,
   * and then also flushes the buffers of dead threads.
   */
  public void flushCurrent() throws PushAPIException {
    ReadLock lock = producers.readLock();
    lock.lock();
    debug("flushCurrent() in id=" + getThreadBufferKey());
    try {
      TOperationBuffer tb = getThreadBuffer(lock);
      tb.flush(parent);
    } finally {
      lock.unlock();
    }
    flushDeadBuffers();
  }

  /**
   * The write lock waits until no producer holds the read side, so no buffer gains commands during
   * the walk. Dead threads' buffers are flushed here as well, then removed by flushDeadBuffers,
   * where their now empty buffers send nothing.
   */
  public void flushAll() throws PushAPIException {
    debug("flushAll() in id=" + this.getThreadBufferKey());
    WriteLock lock = producers.writeLock();
    lock.lock();
    try {
      for (Map.Entry <Long, TOperationBuffer> entry : threadBuffer.entrySet()) {
        TOperationBuffer tb = entry.getValue();
        // thanks to the write lock, there is no current producer
        debug(".. flushAll(): id=" + entry.getKey());
        tb.flush(parent);
      }
    } finally {
      lock.unlock();
    }
    flushDeadBuffers();
  }

  /**
   * Flushes all the buffers.
   */
  public void flush() throws IOException {
    // A PushAPIException is rethrown as an IOException that carries only its text.
    debug("flush() called");
    try
    {
      flushAll();
    } catch(PushAPIException pe)
    {
      throw new IOException(pe.toString());
    }
  }

  /**
   * Sends all pending commands through free and empties the buffer map.
   */
  public void close() throws IOException {
    try
    {
      free();
    } catch (PushAPIException pe)
    {
      throw new IOException(pe.toString());
    }
  }

  /**
   * Lets an instance that is being collected still hand its pending commands to the parent.
   */
  @Override
  protected void finalize() throws IOException {
    this.close();
  }

  /**
   * Unlike flushAll, this does not drain cleaners. It clears threadBuffer in finally, so the map
   * ends empty even when a flush throws.
   */
  public void free() throws PushAPIException
  {
    WriteLock lock = producers.writeLock();
    lock.lock();
    try
    {
      try {
        for (TOperationBuffer tb : threadBuffer.values()) {
          tb.flush(parent);
        }
      } finally {
        threadBuffer.clear();
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * Producers share the read lock, so threads buffer concurrently but wait while flushAll, free or
   * a dead-thread signal holds the write lock.
   */
  @Override
  public void addDocument(Document document) throws PushAPIException {
    debug("# addDocument()");
    ReadLock lock = producers.readLock();
    lock.lock();
    try {
      TOperationBuffer buffer = getThreadBuffer(lock);
      buffer.addDocument(parent, document);
    } finally {
      lock.unlock();
    }
  }

  /**
   * Each document goes through the per-document path, so a long list can cause several flushes
   * partway through.
   */
  @Override
  public void addDocumentList(Document [] documents) throws PushAPIException {
    debug("# addDocumentList()");
    ReadLock lock = producers.readLock();
    lock.lock();
    try {
      TOperationBuffer buffer = getThreadBuffer(lock);
      for (Document doc : documents) {
        buffer.addDocument(parent, doc);
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * Pending commands of all threads go out before the checkpoints are cleared.
   */
  @Override
  public void clearAllCheckpoints() throws PushAPIException {
    debug("clearAllCheckpoints() called");
    flushAll();
    super.clearAllCheckpoints();
  }

  /**
   * The delete is queued first, so an earlier command for the same URI in another buffer is sent
   * before it. flushCurrent then sends the rest of this thread's buffers, the delete included,
   * re-taking the read lock, which the reentrant lock allows.
   */
  @Override
  public void deleteDocument(String uri) throws PushAPIException {
    debug("# deleteDocument()");
    ReadLock lock = producers.readLock();
    lock.lock();
    try {
      TOperationBuffer buffer = getThreadBuffer(lock);
      buffer.deleteDocument(parent, uri);
      flushCurrent();
    } finally {
      lock.unlock();
    }
  }

  /**
   * Deletes are queued one by one so conflicts are resolved in order, and all of them are sent in
   * one flushCurrent at the end.
   */
  @Override
  public void deleteDocumentList(String[] uris) throws PushAPIException {
    debug("# deleteDocumentList()");
    ReadLock lock = producers.readLock();
    lock.lock();
    try {
      TOperationBuffer buffer = getThreadBuffer(lock);
      for (String uri : uris) {
        buffer.deleteDocument(parent, uri);
      }
      flushCurrent();
    } finally {
      lock.unlock();
    }
  }

  /**
   * This thread's pending commands and dead threads' buffers are sent before the id-based delete
   * passes through.
   */
  @Override
  public void deleteDocumentList(int[] did, int[] slices) throws PushAPIException {
    debug("# deleteDocumentList()");
    flushCurrent();
    super.deleteDocumentList(did, slices);
  }

  /**
   * Flushing first makes earlier commands of this thread reach the parent ahead of the path
   * deletion.
   */
  @Override
  public void deleteDocumentRootPath(String rootPath, boolean recursive) throws PushAPIException {
    debug("# deleteDocumentRootPath()");
    flushCurrent();
    super.deleteDocumentRootPath(rootPath, recursive);
    flushCurrent();
  }

  /**
   * Buffers of all threads are sent, so the checkpoint follows every pending command.
   */
  @Override
  public BigInteger setCheckpoint(String value, String name, boolean sync) throws PushAPIException {
    debug("setCheckpoint() called");
    flushAll();
    return super.setCheckpoint(value, name, sync);
  }

  @Override
  public void startPushSession() throws PushAPIException {
    debug("startPushSession() called");
    flushAll();
    super.startPushSession();
  }

  @Override
  public void stopPushSession(boolean releaseConnections) throws PushAPIException {
    debug("stopPushSession() called");
    flushAll();
    super.stopPushSession(releaseConnections);
  }

  /**
   * Every thread's pending commands reach the parent before the sync is passed on.
   */
  @Override
  public void sync() throws PushAPIException {
    debug("sync() called");
    flushAll();
    super.sync();
  }

  @Override
  public void triggerIndexingJob() throws PushAPIException {
    debug("triggerIndexingJob() called");
    flushAll();
    super.triggerIndexingJob();
  }

  @Override
  public void triggerIndexingJobWhenIdle() throws PushAPIException {
    debug("triggerIndexingJobWhenIdle() called");
    flushAll();
    super.triggerIndexingJobWhenIdle();
  }

  @Override
  public void updateDocument(Document doc, String[] fields)
    throws PushAPIException
  {
    debug("# updateDocument()");
    ReadLock lock = producers.readLock();
    lock.lock();
    try {
      TOperationBuffer buffer = getThreadBuffer(lock);
      buffer.updateDocument(parent, doc, fields);
    } finally {
      lock.unlock();
    }
  }

  /**
   * fieldsList is read with the same index as docList, so it must be at least as long.
   */
  @Override
  public void updateDocumentList(Document [] docList, String[][] fieldsList)
    throws PushAPIException
  {
    debug("# updateDocumentList()");
    ReadLock lock = producers.readLock();
    lock.lock();
    try {
      TOperationBuffer buffer = getThreadBuffer(lock);
      for (int i = 0 ; i < docList.length ; ++i) {
        buffer.updateDocument(parent, docList[i], fieldsList[i]);
      }
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void updateDocumentMetas(String uri, String stamp, MetaContainer metaContainer)
    throws PushAPIException
  {
    debug("# updateDocumentMetas()");
    ReadLock lock = producers.readLock();
    lock.lock();
    try {
      TOperationBuffer buffer = getThreadBuffer(lock);
      buffer.updateDocumentMetas(parent, uri, stamp, metaContainer);
    } finally {
      lock.unlock();
    }
  }

  /**
   * stampList and metaContainerList are read with uriList's index, so they must be at least as
   * long.
   */
  @Override
  public void updateDocumentMetasList(String[] uriList,
                                      String[] stampList,
                                      MetaContainer[] metaContainerList)
    throws PushAPIException
  {
    debug("# updateDocumentMetasList()");
    ReadLock lock = producers.readLock();
    lock.lock();
    try {
      TOperationBuffer buffer = getThreadBuffer(lock);
      for (int i = 0 ; i < uriList.length ; ++i) {
        buffer.updateDocumentMetas(parent, uriList[i], stampList[i], metaContainerList[i]);
      }
    } finally {
      lock.unlock();
    }
  }


  /**
   * Registers each thread's finalizer item and receives its death signal.
   */
  protected BufferedPushAPINotify notifier;
  /**
   * Buffer of each producing thread, keyed by thread id. A dead thread's entry stays until
   * flushDeadBuffers or free removes it.
   */
  protected ConcurrentHashMap<Long, TOperationBuffer> threadBuffer;
  /**
   * The read side is held by producers and per-thread flushes. The write side is held by flushAll,
   * free and the dead-thread signal to exclude all of them.
   */
  protected ReentrantReadWriteLock producers;
  /**
   * Ids of threads whose finalizer item signalled while they still had a buffer.
   */
  protected ConcurrentLinkedQueue<Long> cleaners;
};
