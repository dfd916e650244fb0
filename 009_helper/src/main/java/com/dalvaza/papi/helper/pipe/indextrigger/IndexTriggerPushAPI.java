package com.dalvaza.papi.helper.pipe.indextrigger;

import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.pipe.PipedPushAPI;
import com.dalvaza.papi.helper.pipe.PushAPIPluginFactoryTools;

import java.math.BigInteger;
import java.util.concurrent.TimeoutException;

/**
 * IndexTriggerPushAPI : Pipe element for PAPI, triggering an indexing job
 * 
 * When the push session is stopped, sets a checkpoint, syncs and calls
 * {@link PushAPI#triggerIndexingJob()}, optionally waiting for the
 * documents to become searchable.
 * 
 */
public class IndexTriggerPushAPI extends PipedPushAPI {
  protected String connectorName;

  /** Wait for documents to be searchable. */
  protected final boolean waitSearchable;

  /** Timeout when waiting for documents to be searchable. */
  protected final int waitSearchableTimeout;

  /* delay (in ms) before retrying waitSearchable */
  protected static final long BACKOFF_WAIT_INITIAL_MS = 1000;
  protected static final long BACKOFF_WAIT_MAX_MS = 10000;

  
  
  /**
   * Create an IndexTriggerPushAPI over specified papi.
   * @param papi PushAPI to use as source.
   * @param waitSearchable Wait for documents to be searchable after triggering indexing.
   * @param waitSearchableTimeout Timeout (ms) when waiting for documents to be searchable; 0 or less waits without limit.
   * @throws PushAPIException
   */
  public IndexTriggerPushAPI(PushAPI papi,
      boolean waitSearchable, int waitSearchableTimeout)
  throws PushAPIException
  {
    super(papi);
    this.waitSearchable = waitSearchable;
    this.waitSearchableTimeout = waitSearchableTimeout;
    this.debug("Created IndexTriggerAPI");
  }



  /**
   * PapiPlugin factory method for dynamic plugin loading.
   * @param papi PushAPI to use as src.
   * @param keys Option keys.
   * @param values Option values.
   * 
   * Configuration options:
   *  - WaitSearchable (required)
   *  - WaitSearchableTimeoutMs (required)
   * 
   * @return PushAPI Instance.
   * @throws Exception
   */
  public static PushAPI createPushAPIPlugin(PushAPI papi, String[] keys, String[] values)
  throws Exception
  {
    boolean waitSearchable = PushAPIPluginFactoryTools.getBoolean(keys, values, "WaitSearchable");
    int waitSearchableTimeout = PushAPIPluginFactoryTools.getInt(keys, values, "WaitSearchableTimeoutMs");
    return new IndexTriggerPushAPI(papi, waitSearchable, waitSearchableTimeout);
  }



  @Override
  public void startPushSession() throws PushAPIException
  {
    super.startPushSession();
  }


  /**
   * Stops the session, then sets a checkpoint, syncs and triggers an indexing job.
   * If requested, waits (with backoff) until the documents are searchable.
   */
  @Override
  public void stopPushSession(boolean releaseConnections) throws PushAPIException
  {
    // The wrapped session is stopped first, so the checkpoint, sync and indexing trigger below
    // always run after the last pushed document has been handed on.
    super.stopPushSession(releaseConnections);
    info("syncing and triggering indexing job");
    // The returned serial identifies this checkpoint; the wait loop polls searchability against
    // it, so it must be taken before triggering.
    BigInteger serial = super.setCheckpoint("");
    sync();
    triggerIndexingJob();
    if (this.waitSearchable) {
      // A limit of 0 means "no deadline"; e.g. a timeout of 30000 started at time T stops polling
      // once the clock reaches T+30000.
      long limit = this.waitSearchableTimeout > 0 ? (System.currentTimeMillis() + this.waitSearchableTimeout) : 0;
      info("waiting for documents to be searchable (serial=" + serial.toString() + ")");
      boolean searchable = false;
      long sleep = BACKOFF_WAIT_INITIAL_MS;
      // The assignment keeps the last result, so after the loop "searchable" tells whether it
      // ended by success or by timeout.
      while (! (searchable = areDocumentsSearchable(serial))
        && (limit == 0 || System.currentTimeMillis() < limit))
      {
        try {
          // An interrupt is swallowed and only shortens this pause; the loop keeps polling and the
          // thread's interrupt status is not restored.
          Thread.sleep(sleep);
        } catch (InterruptedException e) {
        }
        // Delays run 1000, 2000, 4000, 8000, 16000 ms and then stay at 16000, because doubling
        // stops only once the delay reaches the maximum.
        if (sleep < BACKOFF_WAIT_MAX_MS) {
          sleep *= 2;
        }
      }
      // A timeout is only logged as a warning; the method still returns normally.
      if (searchable)
        info("documents are now searchable (serial=" + serial.toString() + ")");
      else
        warning("documents are still not searchable after timeout (" + Long.toString(this.waitSearchableTimeout) + "ms)", new TimeoutException());
    }
  }
}
