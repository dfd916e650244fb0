/*
 * Turns calls made on one caller thread into work for a pool of threads in front of a wrapped
 * PushAPI. Every call is put on a bounded producer buffer. A single producer thread takes the
 * calls in order and hands additions to a second bounded buffer, which several consumer threads
 * drain in parallel. The producer runs every other call (deletes, checkpoints, syncs) itself, and
 * only after the consumers have pushed each addition handed to them. The counters pending and
 * pushing track work not yet done, so sync and stopPushSession can block until it is. The workers
 * reach the wrapped API through an inner PushAPI whose supported calls go to the superclass
 * methods, and close stops both thread pools.
 */
package com.dalvaza.papi.enovia.commons.papi;

import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.CVComponent;
import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.framework.connectors.PushAPIFilter;
import com.dalvaza.papi.helper.CheckpointInfo;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.DocumentStatus;
import com.dalvaza.papi.helper.EnumerationMode;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.SyncedEntry;
import com.dalvaza.papi.helper.pipe.PipedPushAPI;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.Closeable;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Additions queued between two other calls may reach the wrapped API in any order among
 * themselves. Every delete, checkpoint or sync runs only after all earlier additions have been
 * pushed, because the producer first waits for pushing to reach zero. The only exceptions are when
 * every consumer has stopped or the producer itself has stopped.
 */
@PropertyLabel("Single to multithread PushAPI")
@CVComponentConfigClass(configClass = SingleToMultiThreadPushAPIConfig.class)
@CVComponentDescription("If your connector pushes only on one thread this papi filter will multi thread papi calls")
public class SingleToMultiThreadPushAPI extends PipedPushAPI implements CVComponent, PushAPIFilter, Closeable {
  private static final Logger logger = Logger.getLogger(SingleToMultiThreadPushAPI.class);

  /**
   * The single worker that fixes the order of calls. Its running flag gates every public call
   * through checkProducerRunning.
   */
  private final ProducerThread producer;
  /**
   * Filled only in the constructor and read afterwards by runningCount and checkRunning, so its
   * size equals the configured output thread count.
   */
  private final Collection<PushThread> threads = Lists.newArrayList();

  private final ExecutorService threadPool;
  private final ExecutorService producerThread;

  /**
   * Bounded by the document buffer size. When it is full, queue blocks the caller until the
   * producer takes a message, which holds a fast caller back.
   */
  private final BlockingQueue<PushMessage> producerBuffer;
  /**
   * Receives only the ADD and UPDATE messages that the producer passes on. Every consumer takes
   * from this same queue, so each message is pushed by exactly one consumer.
   */
  private final BlockingQueue<PushMessage> consumerBuffer;

  /**
   * When true, addDocumentList splits an array into one message per document, so the consumers can
   * push the documents of a single array in parallel.
   */
  private final boolean undoChunks;

  /**
   * Messages queued for the producer and not handled by it yet, and additions handed to the
   * consumers and not pushed yet (queued or in flight).
   */
  private final AtomicInteger pending = new AtomicInteger();
  /**
   * Raised by the producer before it hands a message over and lowered by a consumer in a finally
   * block, so a failed push still brings the count back down.
   */
  private final AtomicInteger pushing = new AtomicInteger();

  /**
   * The threads start here, so the instance is working as soon as it is built. With output thread
   * count 4 and buffer size 100, up to 100 calls wait for the producer and 100 additions wait for
   * the consumers. On top of that, one message can be held by the producer while it blocks on a
   * full consumer buffer, and up to four are in flight.
   */
  public SingleToMultiThreadPushAPI(final PushAPI api, final SingleToMultiThreadPushAPIConfig config) {
    super(api);
    // Executors.newFixedThreadPool throws IllegalArgumentException for a thread count of zero or
    // less, and ArrayBlockingQueue does the same for a capacity below one, so both settings must
    // be at least 1.
    this.threadPool = Executors.newFixedThreadPool(config.getOutputThreadCount());
    this.producerThread = Executors.newSingleThreadExecutor();

    this.producerBuffer = new ArrayBlockingQueue<PushMessage>(config.getDocumentBufferSize());
    this.consumerBuffer = new ArrayBlockingQueue<PushMessage>(config.getDocumentBufferSize());

    // Each worker gets its own forwarding PushAPI, whose calls end in the superclass methods
    // rather than in this class's queuing overrides.
    this.producer = new ProducerThread(makePushAPI());
    this.producerThread.execute(this.producer);

    for (int i = 0; i < config.getOutputThreadCount(); i++) {
      // The names CONSUMER-1 to CONSUMER-N appear only in the debug log lines.
      final PushThread thread = new PushThread(makePushAPI(), "CONSUMER-" + (i + 1));
      this.threadPool.execute(thread);
      this.threads.add(thread);
    }

    this.undoChunks = config.isUseSingleCalls();
  }

  @Override
  public void addDocument(Document document) throws PushAPIException {
    // The add paths also check the consumers' liveness. If the consumers have stopped, nothing drains the queues
    // and put would block the caller for good once they fill. The check turns that into an
    // immediate exception.
    checkRunning();
    // queue has already undone its pending increment when it is interrupted, so only the exception
    // type changes here.
    try {
      queue(PushMessage.add(document));
    } catch (final InterruptedException e) {
      throw new PushAPIException("Cannot add document to producer queue", e);
    }
  }

  @Override
  public void addDocumentList(Document[] documents) throws PushAPIException {
    // With single calls on, an array of 3 documents becomes 3 messages that up to 3 consumers can
    // push at once. Each addDocument call repeats the liveness check, so a consumer that stops
    // midway can leave part of the array queued.
    if (this.undoChunks) {
      for (final Document document : documents) {
        addDocument(document);
      }
    } else {
      checkRunning();
      // The liveness check comes before the length check, so even an empty array throws when a
      // worker has stopped.
      if (documents.length == 0) {
        return;
      }
      try {
        // The whole array travels as one message and is pushed by a single consumer. An empty
        // array is not queued, since performAction would throw on it.
        queue(PushMessage.add(documents));
      } catch (final InterruptedException e) {
        throw new PushAPIException("Cannot add document to producer queue", e);
      }
    }
  }

  @Override
  public void clearAllCheckpoints() throws PushAPIException {
    checkProducerRunning();
    try {
      queue(PushMessage.clearAllCheckPoints());
    } catch (final InterruptedException e) {
      throw new PushAPIException("Cannot clear all checkpoints", e);
    }
  }

  /**
   * A null or empty prefix is accepted here. It later makes performAction throw on the producer
   * thread, which logs the error and stops the producer, so every later call is rejected.
   */
  public void clearCheckpoints(String prefix) throws PushAPIException {
    checkProducerRunning();
    try {
      queue(PushMessage.clearCheckPoints(prefix));
    } catch (final InterruptedException e) {
      throw new PushAPIException("Cannot clear checkpoints with prefix", e);
    }
  }

  @Override
  public void deleteDocument(String uri) throws PushAPIException {
    checkProducerRunning();
    try {
      queue(PushMessage.delete(uri));
    } catch (final InterruptedException e) {
      throw new PushAPIException("Cannot clear checkpoints with prefix", e);
    }
  }

  @Override
  public void deleteDocumentList(String[] uris) throws PushAPIException {
    checkProducerRunning();
    try {
      queue(PushMessage.delete(uris));
    } catch (final InterruptedException e) {
      throw new PushAPIException("Cannot clear checkpoints with prefix", e);
    }
  }

  /**
   * An empty or null name is queued and then stops the producer in performAction.
   */
  @Override
  public void deleteDocumentRootPath(String name, boolean recursive, boolean clearCache)
      throws PushAPIException {
    checkProducerRunning();
    try {
      queue(PushMessage.deleteDocumentRootPath(name, recursive, clearCache));
    } catch (final InterruptedException e) {
      throw new PushAPIException("Cannot clear checkpoints with prefix", e);
    }
  }

  @Override
  public BigInteger setCheckpoint(String value, String name, boolean sync) throws PushAPIException {
    checkProducerRunning();
    try {
      // The factory takes the name before the value, the reverse of this method's parameters.
      queue(PushMessage.checkPoint(name, value, sync));
    } catch (final InterruptedException e) {
      throw new PushAPIException("Cannot set checkpoint name='" + name + "', value='" + value + "' sync='" + sync + "'", e);
    }

    return BigInteger.ZERO;
  }

  @Override
  public void sync() throws PushAPIException {
    checkProducerRunning();
    try {
      queue(PushMessage.sync());
    } catch (final InterruptedException e) {
      throw new PushAPIException("Cannot sync push api", e);
    }
    drain();
  }

  /** The session ends once every queued call has been passed on. */
  @Override
  public void stopPushSession(boolean releaseConnections) throws PushAPIException {
    // If the producer has stopped, drain returns at once, and the session is stopped while calls
    // may still sit in the queue.
    drain();
    super.stopPushSession(releaseConnections);
  }

  /** Stops the producer and the consumers. */
  @Override
  public void close() {
    // shutdownNow interrupts the workers. Those blocked in take then set their running flag to
    // false and exit, and from then on every public call fails its running check.
    this.producerThread.shutdownNow();
    this.threadPool.shutdownNow();
  }

  /**
   * pending is raised before put, so drain cannot see zero while a message is on its way into the
   * buffer. An interrupted put takes the count back down, because nothing will ever handle that
   * message.
   */
  private void queue(final PushMessage message) throws InterruptedException {
    this.pending.incrementAndGet();
    try {
      this.producerBuffer.put(message);
    } catch (final InterruptedException e) {
      this.pending.decrementAndGet();
      throw e;
    }
  }

  /** Waits until both queues are drained and no push is in flight (or the threads that would do it stopped). */
  private void drain() throws PushAPIException {
    // Waits only on threads that can still make progress. For example, with pending at 2 and the
    // producer stopped, the first half is false. With pushing at 0, the second half is false too,
    // so the loop ends instead of spinning forever.
    while ((this.pending.get() > 0 && this.producer.running.get()) || (this.pushing.get() > 0 && runningCount() > 0)) {
      try {
        // Polls every 10 ms. Nothing notifies this thread when the counters change.
        TimeUnit.MILLISECONDS.sleep(10);
      } catch (final InterruptedException e) {
        throw new PushAPIException("Interrupted while waiting for the queued calls", e);
      }
    }
  }

  /**
   * Queues a SYNC like sync but does not wait for it, and returns zero at once.
   */
  public BigInteger synchronize() throws PushAPIException {
    checkProducerRunning();
    try {
      queue(PushMessage.sync());
    } catch (final InterruptedException e) {
      throw new PushAPIException("Cannot sync push api", e);
    }

    return BigInteger.ZERO;
  }

  // Push API used by the worker threads: forwards the supported calls to the wrapped API
  private PushAPI makePushAPI() {
    // The supported calls go to the papi helpers, which call the superclass methods directly. A
    // worker going through this class's own overrides would only put its message back on the
    // queue. The update calls and triggerIndexingJob throw, since no message ever makes them.
    return new PushAPI() {

      public void updateDocumentMetasList(String[] uris, String[] language, MetaContainer[] metas)
          throws PushAPIException {
        throw new PushAPIException("Not supported");
      }

      public void updateDocumentMetas(String uri, String language, MetaContainer metas)
          throws PushAPIException {
        throw new PushAPIException("Not supported");
      }

      public void updateDocumentList(Document[] documents, String[][] fields)
          throws PushAPIException {
        throw new PushAPIException("Not supported");
      }

      public void updateDocument(Document document, String[] fields) throws PushAPIException {
        throw new PushAPIException("Not supported");
      }

      public void triggerIndexingJob() throws PushAPIException {
        throw new PushAPIException("Not supported");
      }

      @Override
      public void sync() throws PushAPIException {
        // Goes through papiSync because, inside this anonymous class, an unqualified sync() names
        // this same method rather than the outer one.
        papiSync();
      }

      public void stopPushSession(boolean isClean) throws PushAPIException {
        stopPushSession(isClean);
      }

      public void startPushSession() throws PushAPIException {
        startPushSession();
      }

      @Override
      public BigInteger setCheckpoint(String value, String name, boolean sync)
          throws PushAPIException {
        // The serial is returned to performAction, which does not use it.
        return papiSetCheckPoint(value, name, sync);
      }

      public void ping() throws PushAPIException {
        ping();

      }

      public DocumentStatus[] getDocumentStatusList(String[] uris) throws PushAPIException {
        return getDocumentStatusList(uris);
      }

      public DocumentStatus getDocumentStatus(String uri) throws PushAPIException {
        return getDocumentStatus(uri);
      }

      @Override
      public String getConnectorName() {
        return getConnectorName();
      }

      @Override
      public String getCheckpoint(String checkpointName) throws PushAPIException {
        return getCheckpoint(checkpointName);
      }

      public Iterable<SyncedEntry> enumerateSyncedEntries(String name, EnumerationMode mode)
          throws PushAPIException {
        return enumerateSyncedEntries(name, mode);
      }

      public Iterable<CheckpointInfo> enumerateCheckpointInfo() throws PushAPIException {
        return enumerateCheckpointInfo();
      }

      @Override
      public void deleteDocumentRootPath(String name, boolean recursive, boolean clearCache)
          throws PushAPIException {
        papiDeleteDocumentRootPath(name, recursive, clearCache);
      }

      public void deleteDocumentList(int[] did, int[] slice) throws PushAPIException {
        deleteDocumentList(did, slice);
      }

      @Override
      public void deleteDocumentList(String[] uris) throws PushAPIException {
        papiDeleteDocumentList(uris);
      }

      @Override
      public void deleteDocument(String uri) throws PushAPIException {
        papiDeleteDocument(uri);
      }

      public long countSyncedEntries(String relativeRootPath, EnumerationMode mode) throws PushAPIException {
        return countSyncedEntries(relativeRootPath, mode);
      }

      @Override
      public void clearAllCheckpoints() throws PushAPIException {
        papiClearAllCheckPoints();
      }

      @Override
      public void clearCheckpoints(String namePrefix) throws PushAPIException {
        papiClearCheckpoints(namePrefix);
      }

      public boolean areDocumentsSearchable(BigInteger serial) throws PushAPIException {
        return areDocumentsSearchable(serial);
      }

      @Override
      public void addDocumentList(final Document[] documents) throws PushAPIException {
        // Every ADD reaches the wrapped API through this list form, with a one-element array for a
        // single document.
        papiAddDocumentList(documents);
      }

      @Override
      public void addDocument(Document document) throws PushAPIException {
        papiAddDocument(document);
      }
    };
  }

  private void papiAddDocument(Document document) throws PushAPIException {
    // Calls the superclass version directly, skipping this class's override that would queue the
    // call again. The other papi helpers below work the same way.
    super.addDocument(document);
  }

  private void papiAddDocumentList(final Document[] documents) throws PushAPIException {
    super.addDocumentList(documents);
  }

  private void papiDeleteDocument(String uri) throws PushAPIException {
    super.deleteDocument(uri);
  }

  private void papiDeleteDocumentList(String[] uris) throws PushAPIException {
    super.deleteDocumentList(uris);
  }

  private BigInteger papiSetCheckPoint(String value, String name, boolean sync) throws PushAPIException {
    return super.setCheckpoint(value, name, sync);
  }

  private void papiSync() throws PushAPIException {
    super.sync();
  }

  private void papiClearAllCheckPoints() throws PushAPIException {
    super.clearAllCheckpoints();
  }

  private void papiClearCheckpoints(String namePrefix) throws PushAPIException {
    super.clearCheckpoints(namePrefix);
  }

  private void papiDeleteDocumentRootPath(String name, boolean recursive, boolean clearCache)
      throws PushAPIException {
    super.deleteDocumentRootPath(name, recursive, clearCache);
  }

  /**
   * Additions need the producer and every consumer. For example, with 4 consumers and one stopped,
   * the message ends in "(3/4)" and the call is rejected instead of filling the queues that
   * nothing may drain.
   */
  private void checkRunning() throws PushAPIException {
    checkProducerRunning();
    final int runningCount = runningCount();
    if (runningCount < this.threads.size()) {
      throw new PushAPIException("[SingleToMultiThreadPushAPI] one or more thread are not running (" + runningCount + "/" + this.threads.size() + ")");
    }
  }

  /**
   * Enough for the calls the producer performs itself. A non-add call still works when some
   * consumers have stopped.
   */
  private void checkProducerRunning() throws PushAPIException {
    if (!this.producer.running.get()) {
      throw new PushAPIException("[SingleToMultiThreadPushAPI] producer thread is no longer running");
    }
  }

  /**
   * Counts by flag. A consumer blocked in take still counts as running.
   */
  private int runningCount() {
    int count = 0;
    for (final PushThread thread : this.threads) {
      if (thread.running.get()) {
        count++;
      }
    }

    return count;
  }

  /**
   * The only reader of the producer buffer, so calls are handled in the order in which they were
   * queued.
   */
  private class ProducerThread implements Runnable {
    /**
     * Written by this thread and read by callers through the running checks and drain, hence an
     * AtomicBoolean.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    private final PushAPI papi;

    private ProducerThread(final PushAPI papi) {
      this.papi = papi;
    }

    // Polls until the consumers have pushed every addition handed to them, those in flight included
    private void waitForConsumers() {
      // The loop ends when the consumers have caught up, when none is left running, or when this
      // producer has been stopped. Without the last two conditions, a stopped pool would keep the
      // producer waiting forever. It polls every 100 ms.
      while (SingleToMultiThreadPushAPI.this.pushing.get() > 0 && runningCount() > 0 && this.running.get()) {
        try {
          TimeUnit.MILLISECONDS.sleep(100);
        } catch (final InterruptedException e) {
          logger.error("Cannot  sleep", e);
          // The wait ends on the next check. The current message is still performed and counted
          // off before the outer loop sees the flag and exits.
          this.running.set(false);
        }
      }
    }

    @Override
    public void run() {
      while (this.running.get()) {
        final PushMessage message;
        try {
          // Blocks until a caller queues a call. An interrupt here is how close stops the
          // producer.
          message = SingleToMultiThreadPushAPI.this.producerBuffer.take();
        } catch (final InterruptedException e) {
          logger.error("Thread failed to get document in buffer, stopping", e);
          this.running.set(false);
          return;
        }

        switch (message.getType()) {
          case ADD:
            try {
              // Raised before the put, so a delete or checkpoint that comes next cannot see zero
              // while this message sits in the consumer buffer.
              SingleToMultiThreadPushAPI.this.pushing.incrementAndGet();
              SingleToMultiThreadPushAPI.this.consumerBuffer.put(message);
            } catch (final InterruptedException e) {
              SingleToMultiThreadPushAPI.this.pushing.decrementAndGet();
              logger.error("Failed to add message to consumer queue", e);
              this.running.set(false);
              // Returns without lowering pending for this message. drain still ends, because it
              // also checks the producer's running flag.
              return;
            }
            break;
          case UPDATE:
            try {
              SingleToMultiThreadPushAPI.this.pushing.incrementAndGet();
              SingleToMultiThreadPushAPI.this.consumerBuffer.put(message);
            } catch (final InterruptedException e) {
              SingleToMultiThreadPushAPI.this.pushing.decrementAndGet();
              logger.error("Failed to add message to consumer queue", e);
              this.running.set(false);
              return;
            }
            break;
          case DELETE:
            // Waiting first makes the delete follow every addition queued before it.
            waitForConsumers();
            try {
              message.performAction(this.papi);
            } catch (final PushAPIException e) {
              logger.error("Failed to perform action '" + message.message() + "'", e);
              // A failed call is logged and stops the producer after this message. Later public
              // calls then throw from the running checks.
              this.running.set(false);
            }
            break;
          case DELETE_DOCUMENT_ROOT_PATH:
            waitForConsumers();
            try {
              message.performAction(this.papi);
            } catch (final PushAPIException e) {
              logger.error("Failed to perform action '" + message.message() + "'", e);
              this.running.set(false);
            }
            break;
          case CHECKPOINT:
            // A checkpoint is stored only after the additions queued before it have been pushed. A
            // checkpoint therefore never names documents that are still waiting in the consumer
            // buffer.
            waitForConsumers();
            try {
              message.performAction(this.papi);
            } catch (final PushAPIException e) {
              logger.error("Failed to perform action '" + message.message() + "'", e);
              this.running.set(false);
            }
            break;
          case CLEAR_CHECKPOINTS:
            waitForConsumers();
            try {
              message.performAction(this.papi);
            } catch (final PushAPIException e) {
              logger.error("Failed to perform action '" + message.message() + "'", e);
              this.running.set(false);
            }
            break;
          case CLEAR_ALL_CHECKPOINTS:
            waitForConsumers();
            try {
              message.performAction(this.papi);
            } catch (final PushAPIException e) {
              logger.error("Failed to perform action '" + message.message() + "'", e);
              this.running.set(false);
            }
            break;
          case SYNC:
            // Waiting here, plus the wait in drain, gives sync() its promise that every earlier
            // call has been passed on.
            waitForConsumers();
            try {
              message.performAction(this.papi);
            } catch (final PushAPIException e) {
              logger.error("Failed to perform action '" + message.message() + "'", e);
              this.running.set(false);
            }
            break;
          default:
            logger.error("NO matching action for message of type '" + message.getType() + "'");
            // Stops the producer, but the message is still counted off in pending below.
            this.running.set(false);
            break;
        }
        // handled (a producer that stopped on it is no longer waited for)
        SingleToMultiThreadPushAPI.this.pending.decrementAndGet();
      }
    }
  }

  /**
   * A consumer that pushes additions in parallel with the others. Each one loops on the shared
   * consumer buffer until it is interrupted or a push fails.
   */
  private class PushThread implements Runnable {
    private final AtomicBoolean running = new AtomicBoolean(true);
    private final PushAPI papi;
    private final String name;

    private PushThread(final PushAPI papi, final String name) {
      this.papi = papi;
      this.name = name;
    }

    @Override
    public void run() {
      while (this.running.get()) {
        final PushMessage message;
        try {
          message = SingleToMultiThreadPushAPI.this.consumerBuffer.take();
        } catch (final InterruptedException e) {
          logger.error("Thread failed to get document in buffer, stopping", e);
          this.running.set(false);
          return;
        }

        try {
          // Runs the message against this thread's forwarding PushAPI, so the push reaches the
          // wrapped API directly.
          message.performAction(this.papi);
          debug(message.message());
        } catch (final PushAPIException e) {
          logger.error("Thread failed to push document, stopping", e);
          this.running.set(false);
          // One failed push stops this consumer for good. The remaining consumers keep draining
          // the buffer, but new additions are rejected by checkRunning.
          return;
        } finally {
          // Runs on success, on failure and before the early return, so a message taken from the
          // buffer is always counted off exactly once.
          SingleToMultiThreadPushAPI.this.pushing.decrementAndGet();
        }
      }
    }

    private void debug(final String text) {
      if (logger.isDebugEnabled()) {
        logger.debug("[" + this.name + "] : " + text);
      }
    }
  }

  /**
   * An immutable description of one queued call. Every constructor sets all fields, filling the
   * unused ones with empty lists, null or false, so performAction can test them without null
   * checks on the lists.
   */
  private static class PushMessage {
    private final PushMessageType type;
    private final Iterable<Document> documents;
    private final Iterable<String> uris;
    private final String name;
    private final String value;
    private final boolean sync;
    private final boolean recursive;
    private final boolean clearCache;

    private PushMessage(final PushMessageType type) {
      this.type = type;
      this.documents = Collections.emptyList();
      this.uris = Collections.emptyList();
      this.name = null;
      this.value = null;
      this.sync = false;
      this.recursive = false;
      this.clearCache = false;
    }

    private PushMessage(final PushMessageType type, final String name) {
      this.type = type;
      this.documents = Collections.emptyList();
      this.uris = Collections.emptyList();
      this.name = name;
      this.value = null;
      this.sync = false;
      this.recursive = false;
      this.clearCache = false;
    }

    private PushMessage(final String name, final boolean recursive, final boolean clearCache) {
      this.type = PushMessageType.DELETE_DOCUMENT_ROOT_PATH;
      this.recursive = recursive;
      this.clearCache = clearCache;
      this.documents = Collections.emptyList();
      this.uris = Collections.emptyList();
      this.name = name;
      this.value = null;
      this.sync = false;
    }

    private PushMessage(final Document document) {
      this.type = PushMessageType.ADD;
      // ImmutableList rejects null elements, so a null document throws NullPointerException in the
      // caller's thread before anything is queued.
      this.documents = ImmutableList.<Document> builder().add(document).build();
      this.uris = Collections.emptyList();
      this.name = null;
      this.value = null;
      this.sync = false;
      this.recursive = false;
      this.clearCache = false;
    }

    private PushMessage(final Iterable<Document> iterable) {
      this.type = PushMessageType.ADD;
      // Copied into an immutable list, so the caller may reuse or change its array once the add
      // call returns.
      this.documents = ImmutableList.<Document> builder().addAll(iterable).build();
      this.uris = Collections.emptyList();
      this.name = null;
      this.value = null;
      this.sync = false;
      this.recursive = false;
      this.clearCache = false;
    }

    private PushMessage(final String uri) {
      this.type = PushMessageType.DELETE;
      this.documents = Collections.emptyList();
      this.uris = ImmutableList.<String> builder().add(uri).build();
      this.name = null;
      this.value = null;
      this.sync = false;
      this.recursive = false;
      this.clearCache = false;
    }

    private PushMessage(final String[] uriArray) {
      this.type = PushMessageType.DELETE;
      this.documents = Collections.emptyList();
      this.uris = ImmutableList.<String> builder().addAll(Lists.newArrayList(uriArray)).build();
      this.name = null;
      this.value = null;
      this.sync = false;
      this.recursive = false;
      this.clearCache = false;
    }

    private PushMessage(final String name, final String value, final boolean sync) {
      this.type = PushMessageType.CHECKPOINT;
      this.documents = Collections.emptyList();
      this.name = name;
      this.value = value;
      this.sync = sync;
      this.uris = Collections.emptyList();
      this.recursive = false;
      this.clearCache = false;
    }

    /**
     * Has no parameters: performAction calls sync on the wrapped API and uses no field besides the
     * type.
     */
    private PushMessage() {
      this.type = PushMessageType.SYNC;
      this.documents = Collections.emptyList();
      this.name = null;
      this.value = null;
      this.sync = true;
      this.uris = Collections.emptyList();
      this.recursive = false;
      this.clearCache = false;
    }

    public PushMessageType getType() {
      return this.type;
    }

    public static PushMessage add(final Document document) {
      return new PushMessage(document);
    }

    public static PushMessage add(final Document[] documents) {
      return new PushMessage(Lists.newArrayList(documents));
    }

    /**
     * These share the add constructors, so they also produce ADD messages.
     */
    public static PushMessage update(final Document document) {
      return new PushMessage(document);
    }

    public static PushMessage update(final Document[] documents) {
      return new PushMessage(Lists.newArrayList(documents));
    }

    public static PushMessage delete(final String uri) {
      return new PushMessage(uri);
    }

    public static PushMessage deleteDocumentRootPath(String name, boolean recursive,
        boolean clearCache) {
      return new PushMessage(name, recursive, clearCache);
    }

    public static PushMessage delete(final String[] uris) {
      return new PushMessage(uris);
    }

    public static PushMessage checkPoint(final String name, final String value) {
      return new PushMessage(name, value, false);
    }

    public static PushMessage checkPoint(final String name, final String value, final boolean sync) {
      return new PushMessage(name, value, sync);
    }

    /**
     * With a null name, performAction calls the two-argument setCheckpoint on the wrapped API.
     */
    public static PushMessage checkPoint(final String value, final boolean sync) {
      return new PushMessage(null, value, sync);
    }

    public static PushMessage checkPoint(final String value) {
      return new PushMessage(null, value, false);
    }

    public static PushMessage clearAllCheckPoints() {
      return new PushMessage(PushMessageType.CLEAR_ALL_CHECKPOINTS);
    }

    public static PushMessage clearCheckPoints(final String prefix) {
      return new PushMessage(PushMessageType.CLEAR_CHECKPOINTS, prefix);
    }

    public static PushMessage sync() {
      return new PushMessage();
    }

    /**
     * Turns the message into one wrapped-API call. Empty documents, empty uris or a missing name
     * throw instead of calling the API, and the producer or consumer that catches the exception
     * stops.
     */
    public void performAction(final PushAPI papi) throws PushAPIException {
      switch (this.type) {
        case ADD:
          if (!Iterables.isEmpty(this.documents)) {
            papi.addDocumentList(Iterables.toArray(this.documents, Document.class));
          } else {
            throw new PushAPIException("Message with command ADD has no documents to push");
          }
          break;
        case UPDATE:
          if (!Iterables.isEmpty(this.documents)) {
            papi.addDocumentList(Iterables.toArray(this.documents, Document.class));
          } else {
            throw new PushAPIException("Message with command ADD has no documents to push");
          }
          break;
        case DELETE:
          if (!Iterables.isEmpty(this.uris)) {
            papi.deleteDocumentList(Iterables.toArray(this.uris, String.class));
          } else {
            throw new PushAPIException("Message with command DELETE has no uris to delete");
          }
          break;
        case DELETE_DOCUMENT_ROOT_PATH:
          if (StringUtils.isNotEmpty(name)) {
            papi.deleteDocumentRootPath(name, recursive, clearCache);
          } else {
            throw new PushAPIException("Message with command DELETE_DOCUMENT_ROOT_PATH prefix");
          }
          break;
        case CHECKPOINT:
          // A null or empty name chooses the unnamed form. For example, name null with value v and
          // sync true calls setCheckpoint(v, true).
          if (StringUtils.isEmpty(this.name)) {
            papi.setCheckpoint(this.value, this.sync);
          } else {
            papi.setCheckpoint(this.value, this.name, this.sync);
          }
          break;
        case CLEAR_CHECKPOINTS:
          if (StringUtils.isNotEmpty(this.name)) {
            papi.clearCheckpoints(this.name);
          } else {
            throw new PushAPIException("Message with command CLEAR_CHECKPOINTS prefix");
          }
          break;
        case CLEAR_ALL_CHECKPOINTS:
          papi.clearAllCheckpoints();
          break;
        case SYNC:
          papi.sync();
          break;
        default:
          throw new PushAPIException("NO MATCHING PUSH ACTION");
      }
    }

    /**
     * Builds the text used in the consumer debug log and in the producer's error log.
     */
    public String message() {
      switch (this.type) {
        case ADD:
          if (!Iterables.isEmpty(this.documents)) {
            return new StringBuilder().append("ADD:DOCUMENTS::'")
                .append(Joiner.on("', '").join(Iterables.transform(this.documents, new Function<Document, String>() {
                  @Override
                  public String apply(final Document document) {
                    return document.getUri();
                  }
                }))).append("'").toString();
          }
        case UPDATE:
          if (!Iterables.isEmpty(this.documents)) {
            return new StringBuilder().append("UPDATE:DOCUMENTS::'")
                .append(Joiner.on("', '").join(Iterables.transform(this.documents, new Function<Document, String>() {
                  @Override
                  public String apply(final Document document) {
                    return document.getUri();
                  }
                }))).append("'").toString();
          }
        case DELETE:
          if (!Iterables.isEmpty(this.uris)) {
            return new StringBuilder().append("DELETE:DOCUMENTS::'")
                .append(Joiner.on("', '").join(this.uris)).append("'").toString();
          }
        case DELETE_DOCUMENT_ROOT_PATH:
          if (StringUtils.isNotEmpty(name)) {
            return new StringBuilder().append("DELETE_DOCUMENT_ROOT_PATH:DOCUMENTS::'").append(name).append("'").toString();
          }
        case CHECKPOINT:
          if (StringUtils.isEmpty(this.name)) {
            return new StringBuilder().append("SET_CHECKPOINT::'").append(this.name).append("'").toString();
          } else {
            return new StringBuilder().append("SET_CHECKPOINT::'").append(this.name).append("'::'").append(this.value)
                .append("' (sync=").append(this.sync).append(")").toString();
          }
        case CLEAR_CHECKPOINTS:
          if (StringUtils.isNotEmpty(this.name)) {
            return new StringBuilder().append("CLEAR_CHECKPOINTS:prefix='").append(this.name).append("'").toString();
          }
        case CLEAR_ALL_CHECKPOINTS:
          return "CLEAR_ALL_CHECKPOINTS";
        case SYNC:
          return "SYNC";
        default:
          return "NO_PUSH_ACTION";
      }
    }
  }

  /**
   * The kinds of queued call. The producer passes ADD and UPDATE on to the consumers and performs
   * every other kind itself.
   */
  private static enum PushMessageType {
    ADD, UPDATE, DELETE, DELETE_DOCUMENT_ROOT_PATH, CHECKPOINT, CLEAR_CHECKPOINTS, CLEAR_ALL_CHECKPOINTS, SYNC;
  }
}
