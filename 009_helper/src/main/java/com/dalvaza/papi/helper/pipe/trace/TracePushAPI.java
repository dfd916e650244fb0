/*
 * Wraps a PushAPI connector and measures, for each operation, the calling thread's CPU time, call
 * count and error count, plus per-family document counts and the byte volume of added documents.
 * Each overridden method reads thread CPU time, delegates to the piped source through super, bumps
 * family counters only on success, routes exceptions through catchOperation and records its lap in
 * endOperation from a finally block. startPushSession marks the wall-clock start, and
 * stopPushSession prints a report sorted by CPU time and then resets every counter. Counters are
 * shared across threads and guarded by locking each StatSlice, while a ThreadLocal keeps each
 * thread's last CPU reading so time spent between traced calls can be booked as inConnector.
 */
package com.dalvaza.papi.helper.pipe.trace;

import com.dalvaza.papi.helper.CheckpointInfo;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.DocumentStatus;
import com.dalvaza.papi.helper.EnumerationMode;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PartContainer;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.SyncedEntry;
import com.dalvaza.papi.helper.pipe.PipedPushAPI;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Support class to get the time spent calling a PushAPI connector.
 */
public class TracePushAPI extends PipedPushAPI {
  /**
   * This class stores one count value with a nanosecond precision.
   * @exclude
   */
  public class StatSlice {
    /** The number of nanoseconds of thread CPU time, or an operation count for families. */
    public long nano;
    /** The number of times we called the operation. */
    public int hits;
    /** The number of times we got an error. */
    public int errors;

    /**
     * Every slice starts at zero, and endOperations relies on this because it skips any slice
     * whose nano is still 0.
     */
    public StatSlice() {
      nano = 0;
      hits = 0;
      errors = 0;
    }
  }

  /**
   * Wall-clock nanoTime of the first startPushSession since the last reset; 0 means no session has
   * been marked yet.
   */
  protected long start;
  /**
   * Wall-clock nanoTime taken when the report is produced; only read inside endOperations.
   */
  protected long end;
  /**
   * One slice per OPERATION_* index (0 to OPERATION_MAX-1), holding CPU nanoseconds, hits and
   * errors for that call.
   */
  protected StatSlice[] tick;
  /**
   * One slice per OPERATION_FAMILY_* index; here nano counts documents processed, summed over the
   * single and list variants of a call.
   */
  protected StatSlice[] fcount;
  /**
   * Total of the part lengths of every successfully added document since the last reset.
   */
  protected Long volumeBytes;
  /**
   * Step size for progress logs in incOperationFamily; it is used as a divisor, so a value of zero
   * makes those calls throw ArithmeticException.
   */
  private final long logOperationsFrequency;

  public static final long DEFAULT_LOG_OPERATIONS_FREQUENCY = 1000;
  /**
   * Per-thread CPU time read at the end of that thread's previous traced call; the initial 0 means
   * no call has been traced yet on this thread.
   */
  protected final ThreadLocal<Long> threadTime = new ThreadLocal<Long>() {
      @Override protected synchronized Long initialValue() { return new Long(0); }
  };

  /**
   * Shared JVM thread bean, used to read the current thread's CPU time.
   */
  protected static ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
  /**
   * When false, getCurrentThreadCpuTime returns 0, every lap is 0, and the report then prints no
   * per-operation lines because it skips slices whose nano is 0.
   */
  protected static boolean isCurrentThreadCpuTimeSupported = threadBean.isCurrentThreadCpuTimeSupported();

  /**
   * Operation indexes into tick. OPERATION_MAX must stay one past the highest index because it
   * sizes the array, and each index needs a name in getOperationName or the report shows "???".
   */
  protected static final int OPERATION_MIN = 0;
  protected static final int OPERATION_ADDDOCUMENT = 0;
  protected static final int OPERATION_ADDDOCUMENTLIST = 1;
  protected static final int OPERATION_AREDOCUMENTSSEARCHABLE = 2;
  protected static final int OPERATION_CLEARALLCHECKPOINTS = 3;
  protected static final int OPERATION_COUNTSYNCEDENTRIES = 4;
  protected static final int OPERATION_DELETEDOCUMENT = 5;
  protected static final int OPERATION_DELETEDOCUMENTLIST = 6;
  protected static final int OPERATION_DELETEDOCUMENTLIST_DID = 7;
  protected static final int OPERATION_DELETEDOCUMENTROOTPATH = 8;
  protected static final int OPERATION_ENUMERATECHECKPOINTINFO = 9;
  protected static final int OPERATION_ENUMERATESYNCEDENTRIES = 10;
  protected static final int OPERATION_GETCHECKPOINT = 11;
  protected static final int OPERATION_GETCONNECTORNAME = 12;
  protected static final int OPERATION_GETDOCUMENTSTATUS = 13;
  protected static final int OPERATION_GETDOCUMENTSTATUSLIST = 14;
  protected static final int OPERATION_PING = 15;
  protected static final int OPERATION_SETCHECKPOINT = 16;
  protected static final int OPERATION_STARTPUSHSESSION = 17;
  protected static final int OPERATION_STOPPUSHSESSION = 18;
  protected static final int OPERATION_SYNC = 19;
  protected static final int OPERATION_TRIGGERINDEXINGJOB = 20;
  protected static final int OPERATION_UPDATEDOCUMENT = 21;
  protected static final int OPERATION_UPDATEDOCUMENTLIST = 22;
  protected static final int OPERATION_UPDATEDOCUMENTMETAS = 23;
  protected static final int OPERATION_UPDATEDOCUMENTMETASLIST = 24;
  /**
   * Not a connector call: it accumulates the thread CPU time spent between the end of one traced
   * call and the start of the next on the same thread.
   */
  protected static final int OPERATION_IN_CONNECTOR = 25;
  protected static final int OPERATION_TRIGGERINDEXINGJOBWHENIDLE = 26;
  protected static final int OPERATION_MAX = 27;

  /**
   * Family indexes into fcount. The list and single variants of a call share a family, so
   * addDocumentList of 5 documents adds 5 to the same counter as five addDocument calls.
   */
  protected static final int OPERATION_FAMILY_MIN = 0;
  protected static final int OPERATION_FAMILY_ADDDOCUMENT = 0;
  protected static final int OPERATION_FAMILY_DELETEDOCUMENT = 1;
  protected static final int OPERATION_FAMILY_UPDATEDOCUMENT = 2;
  protected static final int OPERATION_FAMILY_UPDATEDOCUMENTMETAS = 3;
  protected static final int OPERATION_FAMILY_MAX = 4;

  /**
   * Build a TracePushAPI on top of a source connector.
   * 
   * @param source
   *          the pushapi to log
   * @param logOperationsFrequency
   *          the iteration frequency to produce a log when you do backfeeding
   *          (for instance "add").
   */
  public TracePushAPI(PushAPI source, long logOperationsFrequency) {
      // clear() must run before any traced call because it builds the tick and fcount arrays that
      // every method indexes.
      super(source);
      this.logOperationsFrequency = logOperationsFrequency;
      clear();
      debug("Created TracePushAPI");
  }

  public TracePushAPI(PushAPI source) {
      // Uses DEFAULT_LOG_OPERATIONS_FREQUENCY, so a progress line is logged every 1000 documents
      // of a family.
      this(source, DEFAULT_LOG_OPERATIONS_FREQUENCY);
  }

  /**
   * Resets the timestamps and replaces every slice and the byte total with fresh zeroed objects;
   * endOperations calls it after printing, so each session report covers only that session.
   */
  protected void clear() {
      start = 0;
      end = 0;
      // Create tick objects.
      tick = new StatSlice[OPERATION_MAX];
      for (int i = 0; i < OPERATION_MAX; i++) {
          tick[i] = new StatSlice();
      }
      fcount = new StatSlice[OPERATION_FAMILY_MAX];
      for (int i = 0; i < OPERATION_FAMILY_MAX; i++) {
        fcount[i] = new StatSlice();
      }
      volumeBytes = new Long(0);
  }

  /**
   * Dynamic creation hook for PushAPIService/Wrapper.
   * 
   * @param papi
   *          the pushapi to trace
   */
  public static PushAPI createPushAPIPlugin(PushAPI papi, String[] keys, String[] values)
          throws Exception {
     // keys and values are not read, so a wrapper built through this hook always uses the default
     // log frequency.
     return new TracePushAPI(papi);
  }

  /**
   * Maps an OPERATION_* index to the label shown in the report; an unknown index yields "???".
   */
  protected String getOperationName(int op) {
      switch (op) {
      case OPERATION_ADDDOCUMENT:
          return "addDocument";
      case OPERATION_ADDDOCUMENTLIST:
          return "addDocumentList";
      case OPERATION_AREDOCUMENTSSEARCHABLE:
          return "areDocumentsSearchable";
      case OPERATION_CLEARALLCHECKPOINTS:
          return "clearAllCheckpoints";
      case OPERATION_COUNTSYNCEDENTRIES:
          return "countSyncedEntries";
      case OPERATION_DELETEDOCUMENT:
          return "deleteDocument";
      case OPERATION_DELETEDOCUMENTLIST:
          return "deleteDocumentList";
      case OPERATION_DELETEDOCUMENTLIST_DID:
          return "deleteDocumentList_did";
      case OPERATION_DELETEDOCUMENTROOTPATH:
          return "deleteDocumentRootPath";
      case OPERATION_ENUMERATECHECKPOINTINFO:
          return "enumerateCheckpointInfo";
      case OPERATION_ENUMERATESYNCEDENTRIES:
          return "enumerateSyncedEntries";
      case OPERATION_GETCHECKPOINT:
          return "getCheckpoint";
      case OPERATION_GETCONNECTORNAME:
          return "getConnectorName";
      case OPERATION_GETDOCUMENTSTATUS:
          return "getDocumentStatus";
      case OPERATION_GETDOCUMENTSTATUSLIST:
          return "getDocumentStatusList";
      case OPERATION_PING:
          return "ping";
      case OPERATION_SETCHECKPOINT:
          return "setCheckpoint";
      case OPERATION_STARTPUSHSESSION:
          return "startPushSession";
      case OPERATION_STOPPUSHSESSION:
          return "stopPushSession";
      case OPERATION_SYNC:
          return "sync";
      case OPERATION_TRIGGERINDEXINGJOB:
          return "triggerIndexingJob";
      case OPERATION_UPDATEDOCUMENT:
          return "updateDocument";
      case OPERATION_UPDATEDOCUMENTLIST:
          return "updateDocumentList";
      case OPERATION_UPDATEDOCUMENTMETAS:
          return "updateDocumentMetas";
      case OPERATION_UPDATEDOCUMENTMETASLIST:
          return "updateDocumentMetasList";
      case OPERATION_IN_CONNECTOR:
          return "inConnector";
      case OPERATION_TRIGGERINDEXINGJOBWHENIDLE:
          return "triggerIndexingJobWhenIdle";
      }
      return "???";
  }

  /**
   * Maps an OPERATION_FAMILY_* index to its label in progress and rate lines; an unknown index
   * yields "???".
   */
  protected String getFamilyOperationName(int op) {
      switch (op) {
      case OPERATION_FAMILY_ADDDOCUMENT:
          return "addDocument";
      case OPERATION_FAMILY_DELETEDOCUMENT:
          return "deleteDocument";
      case OPERATION_FAMILY_UPDATEDOCUMENT:
          return "updateDocument";
      case OPERATION_FAMILY_UPDATEDOCUMENTMETAS:
          return "updateDocumentMetas";
      }
      return "???";
  }


  /**
   * Returns CPU nanoseconds consumed by the calling thread, or 0 when the JVM cannot measure it,
   * so laps are differences taken on one thread.
   */
  protected static long getCurrentThreadCpuTime() {
    if (isCurrentThreadCpuTimeSupported) {
        return threadBean.getCurrentThreadCpuTime();
    }
    return 0;
  }

  /**
   * Only the first call since the last reset sets start, so repeated startPushSession calls before
   * a stop keep the earliest timestamp.
   */
  protected void startOperations() {
    // Obtain a number of nanoseconds and a timestamp upon which this log was
    // created
    if (start == 0) {
        start = System.nanoTime();
    }
  }

  /**
   * Pairs a slice with its operation index so that sorting by time keeps track of which operation
   * each slice belongs to.
   */
  protected static class SortedTick {
      public final StatSlice tick;
      public final int index;

      public SortedTick(int index, StatSlice tick) {
          this.index = index;
          this.tick = tick;
      }
  }

  /**
   * Orders by nano in descending order, so the most expensive operation or busiest family is
   * printed first.
   */
  protected static class SortedTickComparator implements Comparator<SortedTick> {
      public SortedTickComparator() {
      }

      public int compare(SortedTick o1, SortedTick o2) {
          return Long.compare(o2.tick.nano, o1.tick.nano);
      }
  }

  /**
   * Prints the session report (elapsed wall time, byte volume and rate, per-operation CPU time,
   * per-family throughput) and then resets all counters.
   */
  protected void endOperations() {
    // Get the amount of nanoseconds
    end = System.nanoTime();

    long lap = end - start;
    // Elapsed wall-clock time in whole milliseconds, used for both rate calculations below.
    long elapsedMs = lap / 1000000;

    info("PushAPI session ended (" + nsToString(lap) + ")");
    // The volume line is printed only when whole seconds exceed 1, i.e. from 2 s on; the rate
    // divides by whole seconds, so 30,000,000 bytes over 3.9 s gives 3 s and "10MB/s".
    if (elapsedMs / 1000 > 1) {
      synchronized (volumeBytes) {
        if (volumeBytes != 0) {
          long elapsedS = elapsedMs / 1000;
          long volPerSec = volumeBytes / elapsedS;
          info("Total addDocument volume: " + bytesToString(volumeBytes) + " (" + bytesToString(volPerSec) + "/s)");
        }
      }
    }

    // The sort uses references to the live slices, so the values printed are read under each
    // slice's lock at output time.
    SortedTick[] sticks = new SortedTick[OPERATION_MAX];
    for (int op = 0; op < OPERATION_MAX; ++op) {
      synchronized (tick[op]) {
        sticks[op] = new SortedTick(op, tick[op]);
      }
    }
    Arrays.sort(sticks, new SortedTickComparator());
    for (SortedTick st: sticks) {
      int op = st.index;
      synchronized(tick[op]) {
        synchronized (tick[op]) {
          // Output statistics for this tick
          if (tick[op].nano != 0) {
              // The call count appears only when hits exceed 1 and the error count only when
              // non-zero; hits include failed calls, because endOperation runs in a finally block.
              info(getOperationName(op) + ": " + nsToString(tick[op].nano) + " CPU time"
                      + (tick[op].hits > 1 ? " in " + Integer.toString(tick[op].hits) + " calls" : "")
                      + (tick[op].errors != 0 ? " [" + Integer.toString(tick[op].errors) + " errors]" : ""));
          }
        }
      }
    }
    // Rates need at least 1 ms elapsed, since elapsedMs is the divisor.
    if (elapsedMs >= 1) {
      SortedTick[] scount = new SortedTick[OPERATION_FAMILY_MAX];
      for (int op = 0; op < OPERATION_FAMILY_MAX; ++op) {
        synchronized (fcount[op]) {
          scount[op] = new SortedTick(op, fcount[op]);
        }
      }
      Arrays.sort(scount, new SortedTickComparator());
      for (SortedTick st: scount) {
        int op = st.index;
        synchronized(fcount[op]) {
          if (fcount[op].nano != 0) {
            // Count per second scaled by 1000 to keep three decimals in integer math: 2500
            // documents in 2000 ms gives 2500*1000000/2000 = 1250000, printed as "1250.000
            // processed per second".
            long nbPerSecondX1000 = fcount[op].nano * 1000000l / elapsedMs;
            String pps = String.format("%d.%03d processed per second", nbPerSecondX1000 / 1000, nbPerSecondX1000 % 1000);
            info(getFamilyOperationName(op) + " count: " + fcount[op].nano + " (" + pps + ")");
          }
        }
      }
    }

    clear();
  }

  /**
   * Formats nanoseconds with the largest fitting unit: 3723456000000 ns is 3723456 ms, printed
   * "1h, 2mn, 3.456s"; 1234567 ns gives "1.234ms"; 999999 ns gives "999.999us".
   */
  protected static String nsToString(long ns) {
    long lap = ns / 1000000;
    if (lap / 3600000 >= 1) {
        // Milliseconds left after removing whole hours, split below into minutes, seconds and
        // milliseconds.
        long mn = lap % 3600000;
        return String.format("%dh, %dmn, %d.%03ds",
                lap / 3600000, mn / 60000,
                (mn % 60000) / 1000, mn % 1000);
    } else if (lap / 60000 >= 1) {
        return String.format("%dmn, %d.%03ds",
                             lap / 60000, (lap % 60000) / 1000, lap % 1000);
    } else if (lap / 1000 >= 1) {
        return String.format("%d.%03ds",
                             lap / 1000, lap % 1000);
    } else if (lap >= 1) {
        // The ms branch switches to microseconds so the three decimals are microseconds, not a
        // repeat of the whole-millisecond value.
        long us = ns / 1000;
        return String.format("%d.%03dms",
                             us / 1000, us % 1000);
    } else {
        return String.format("%d.%03dus",
                             ns / 1000, ns % 1000);
    }
  }

  /**
   * Divides by 1000 with three fixed decimals, dropping them when exact: 1500 gives "1.500", 2000
   * gives "2".
   */
  protected static String formatK(long i) {
    if (i % 1000 == 0) {
      return String.format("%d", i / 1000);
    }
    return String.format("%d.%03d", i / 1000, i % 1000);
  }

  /**
   * Uses decimal units with strict thresholds: 1500000000 gives "1.500GB", 2500000 gives
   * "2.500MB", and exactly 1000 stays "1000B".
   */
  protected static String bytesToString(long bytes) {
    if (bytes > 1000000000) {
      long MB = bytes / 1000000;
      return formatK(MB) + "GB";
    } else if (bytes > 1000000) {
      long kB = bytes / 1000;
      return formatK(kB) + "MB";
    } else if (bytes > 1000) {
      return formatK(bytes) + "kB";
    }
    return String.format("%dB", bytes);
  }

  /**
   * Books CPU time since start to the given operation and, when this thread traced an earlier
   * call, books the gap since that call's end to inConnector.
   */
  protected void endOperation(int operation, long start) {
    long end = getCurrentThreadCpuTime();
    long lap = end - start;

    // Stores this call's end reading before the gap is computed, so the next call on the thread
    // measures its gap from here.
    long lastThreadTime = threadTime.get();
    threadTime.set(end);
    if (lastThreadTime != 0) {
      // Example: a previous call ending at 5000000 ns and this one starting at 7000000 ns add
      // 2000000 ns of in-connector time.
      long outsideLap = start - lastThreadTime;
      synchronized (tick[OPERATION_IN_CONNECTOR]) {
        tick[OPERATION_IN_CONNECTOR].nano += outsideLap;
      }
    }

    // Update statistics for this tick
    synchronized (tick[operation]) {
      long lapMs = lap / 1000000;
      // Slow enumerateSyncedEntries calls over 100 ms are written straight to stderr; the printed
      // index is the hit count before this call is added.
      if (operation == OPERATION_ENUMERATESYNCEDENTRIES && lapMs > 100) {
        System.err.println("[" + tick[operation].hits + "] time: " + lapMs + " ms");
      }
      tick[operation].nano += lap; // Accumulate nanoseconds
      tick[operation].hits++; // Increment number of executions
    }
  }

  /**
   * Counts an error and returns the exception for the caller to throw: PushAPIException is
   * returned as is, RuntimeException is thrown from here unchanged, and any other exception is
   * wrapped as "unexpected exception".
   */
  protected PushAPIException catchOperation(int operation, Exception e) {
    // Update statistics for this tick
    synchronized (tick[operation]) {
      tick[operation].errors++; // Increment number of errors
    }
    // We may be also throwing an exception
    if (e instanceof PushAPIException) {
      return PushAPIException.class.cast(e);
    } else if (e instanceof RuntimeException) {
      throw RuntimeException.class.cast(e);
    } else {
      return new PushAPIException("unexpected exception", e);
    }
  }

  /**
   * Adds count to a family and logs once whenever the total crosses a multiple of
   * logOperationsFrequency: with 1000, going from 999 to 1002 logs "reached 1000 operations"; a
   * jump across several multiples logs only the last one.
   */
  protected void incOperationFamily(int fop, int count) {
      synchronized (fcount[fop]) {
          // Report every now and then
          long beforeK = fcount[fop].nano / logOperationsFrequency;
          // Update statistics for this tick
          fcount[fop].nano += count; // Accumulate by number of copied documents
          long afterK = fcount[fop].nano / logOperationsFrequency;
          if (afterK != beforeK)
              info(getFamilyOperationName(fop) + ": reached " + Long.toString(afterK * logOperationsFrequency) + " operations");
      }
  }

  /**
   * Adds to the byte total and logs each time it crosses a 10000000-byte boundary: going from
   * 9500000 to 10200000 logs "reached 10.000MB".
   */
  protected void incBytes(long size) {
      synchronized (volumeBytes) {
          long mb10 = 10000000;
          long beforeK = volumeBytes / mb10;
          volumeBytes += size;
          long afterK = volumeBytes / mb10;
          if (afterK != beforeK) {
              info("reached " + bytesToString(afterK * mb10));
          }
      }
  }

  protected void incOperationFamily(int fop) {
      incOperationFamily(fop, 1);
  }

  /**
   * Empty override, so no superclass finalize logic runs for this wrapper.
   */
  @Override
  protected void finalize() throws IOException {
  }

  /**
   * Sums the lengths of all parts of the document; a null document or null part container counts
   * as 0 bytes.
   */
  protected static long documentSize(Document document) {
    long size = 0;
    if (document != null) {
      PartContainer pc = document.getPartContainer();
      if (pc != null) {
        for (Part p : pc) {
          long length = p.getLength();
          size += length;
        }
      }
    }
    return size;
  }

  @Override
  public void addDocument(Document document) throws PushAPIException {
    int operation = OPERATION_ADDDOCUMENT;
    long start = getCurrentThreadCpuTime();
    try {
      super.addDocument(document);
      // Family count and byte volume are recorded only after the source accepted the document; a
      // failure reaches catch before these lines.
      incOperationFamily(OPERATION_FAMILY_ADDDOCUMENT);
      incBytes(documentSize(document));
    } catch (Exception e) {
      throw catchOperation(operation, e);
    } finally {
        endOperation(operation, start);
    }
  }

  @Override
  public void addDocumentList(Document[] documents) throws PushAPIException {
    int operation = OPERATION_ADDDOCUMENTLIST;
    long start = getCurrentThreadCpuTime();
    try {
      super.addDocumentList(documents);
      // documents.length is read only after the source call succeeded, so the whole batch counts
      // as added documents.
      incOperationFamily(OPERATION_FAMILY_ADDDOCUMENT, documents.length);
      long size = 0;
      // Null entries in the array count as 0 bytes through documentSize.
      for (Document document: documents) {
        size += documentSize(document);
      }
      incBytes(size);
    } catch (Exception e) {
      throw catchOperation(operation, e);
    } finally {
        endOperation(operation, start);
    }
  }

  @Override
  public boolean areDocumentsSearchable(BigInteger serial) throws PushAPIException {
    int operation = OPERATION_AREDOCUMENTSSEARCHABLE;
    long start = getCurrentThreadCpuTime();
    try {
      return super.areDocumentsSearchable(serial);
    } catch (Exception e) {
        throw catchOperation(operation, e);
    } finally {
        endOperation(operation, start);
    }
  }

  @Override
  public void clearAllCheckpoints() throws PushAPIException {
    int operation = OPERATION_CLEARALLCHECKPOINTS;
    long start = getCurrentThreadCpuTime();
    try {
      super.clearAllCheckpoints();
    } catch (Exception e) {
        throw catchOperation(operation, e);
    } finally {
        endOperation(operation, start);
    }
  }

  @Override
  public long countSyncedEntries(String rootPath, EnumerationMode mode) throws PushAPIException {
    int operation = OPERATION_COUNTSYNCEDENTRIES;
    long start = getCurrentThreadCpuTime();
    try {
      return super.countSyncedEntries(rootPath, mode);
    } catch (Exception e) {
        throw catchOperation(operation, e);
    } finally {
        endOperation(operation, start);
    }
  }

  @Override
  public void deleteDocument(String uri) throws PushAPIException {
    int operation = OPERATION_DELETEDOCUMENT;
    long start = getCurrentThreadCpuTime();
    try {
      super.deleteDocument(uri);
      incOperationFamily(OPERATION_FAMILY_DELETEDOCUMENT);
    } catch (Exception e) {
      throw catchOperation(operation, e);
    } finally {
        endOperation(operation, start);
    }
  }

  @Override
  public void deleteDocumentList(String[] uris) throws PushAPIException {
    int operation = OPERATION_DELETEDOCUMENTLIST;
    long start = getCurrentThreadCpuTime();
    try {
      super.deleteDocumentList(uris);
      // Counts one delete per URI passed in, whatever the source actually removed.
      incOperationFamily(OPERATION_FAMILY_DELETEDOCUMENT, uris.length);
    } catch (Exception e) {
      throw catchOperation(operation, e);
    } finally {
        endOperation(operation, start);
    }
  }

  @Override
  public void deleteDocumentList(int[] did, int[] slices) throws PushAPIException {
    int operation = OPERATION_DELETEDOCUMENTLIST_DID;
    long start = getCurrentThreadCpuTime();
    try {
      // Deletes by did and slices are timed but not added to the delete family, since no document
      // count is taken from these arrays.
      super.deleteDocumentList(did, slices);
    } catch (Exception e) {
      throw catchOperation(operation, e);
    } finally {
        endOperation(operation, start);
    }
  }

  @Override
  public void deleteDocumentRootPath(String rootPath, boolean recursive) throws PushAPIException {
    int operation = OPERATION_DELETEDOCUMENTROOTPATH;
    long start = getCurrentThreadCpuTime();
    try {
      super.deleteDocumentRootPath(rootPath, recursive);
    } catch (Exception e) {
      throw catchOperation(operation, e);
    } finally {
        endOperation(operation, start);
    }
  }

  @Override
  public Iterable<CheckpointInfo> enumerateCheckpointInfo() throws PushAPIException {
    int operation = OPERATION_ENUMERATECHECKPOINTINFO;
    long start = getCurrentThreadCpuTime();
    try {
      return super.enumerateCheckpointInfo();
    } catch (Exception e) {
        throw catchOperation(operation, e);
    } finally {
        endOperation(operation, start);
    }
  }

  @Override
  public Iterable<SyncedEntry> enumerateSyncedEntries(String rootPath, EnumerationMode mode) throws PushAPIException {
    int operation = OPERATION_ENUMERATESYNCEDENTRIES;
    long start = getCurrentThreadCpuTime();
    try {
      return super.enumerateSyncedEntries(rootPath, mode);
    } catch (Exception e) {
        throw catchOperation(operation, e);
    } finally {
        endOperation(operation, start);
    }
  }

  @Override
  public String getCheckpoint(String name) throws PushAPIException {
    int operation = OPERATION_GETCHECKPOINT;
    long start = getCurrentThreadCpuTime();
    try {
      return super.getCheckpoint(name);
    } catch (Exception e) {
        throw catchOperation(operation, e);
    } finally {
        endOperation(operation, start);
    }
  }

  @Override
  public String getConnectorName() {
    int operation = OPERATION_GETCONNECTORNAME;
    long start = getCurrentThreadCpuTime();
    try {
      return super.getConnectorName();
    } catch (Exception e) {
      // Failures here are swallowed: the caller gets "???" and no error is counted for this
      // operation.
      return "???";
    } finally {
        endOperation(operation, start);
    }
  }

  @Override
  public DocumentStatus getDocumentStatus(String uri) throws PushAPIException {
    int operation = OPERATION_GETDOCUMENTSTATUS;
    long start = getCurrentThreadCpuTime();
    try {
      return super.getDocumentStatus(uri);
    } catch (Exception e) {
        throw catchOperation(operation, e);
    } finally {
        endOperation(operation, start);
    }
  }

  @Override
  public DocumentStatus[] getDocumentStatusList(String[] uris) throws PushAPIException {
    int operation = OPERATION_GETDOCUMENTSTATUSLIST;
    long start = getCurrentThreadCpuTime();
    try {
      return super.getDocumentStatusList(uris);
    } catch (Exception e) {
        throw catchOperation(operation, e);
    } finally {
        endOperation(operation, start);
    }
  }

  @Override
  public void ping() throws PushAPIException {
    int operation = OPERATION_PING;
    long start = getCurrentThreadCpuTime();
    try {
      super.ping();
    } catch (Exception e) {
      throw catchOperation(operation, e);
    } finally {
        endOperation(operation, start);
    }
  }

  @Override
  public BigInteger setCheckpoint(String value, String name, boolean sync) throws PushAPIException {
    int operation = OPERATION_SETCHECKPOINT;
    long start = getCurrentThreadCpuTime();
    try {
      return super.setCheckpoint(value, name, sync);
    } catch (Exception e) {
        throw catchOperation(operation, e);
    } finally {
        endOperation(operation, start);
    }
  }

  @Override
  public void startPushSession() throws PushAPIException {
    // The wall-clock start is marked before timing, so the session duration includes this call.
    startOperations();
    int operation = OPERATION_STARTPUSHSESSION;
    long start = getCurrentThreadCpuTime();
    try {
      super.startPushSession();
      // The source is pinged as part of starting the session; that ping is timed under
      // startPushSession, not under ping.
      super.ping();
    } catch (Exception e) {
        throw catchOperation(operation, e);
    } finally {
        endOperation(operation, start);
    }
  }

  @Override
  public void stopPushSession(boolean releaseConnections) throws PushAPIException {
    int operation = OPERATION_STOPPUSHSESSION;
    long start = getCurrentThreadCpuTime();
    try {
      super.stopPushSession(releaseConnections);
    } catch (Exception e) {
        throw catchOperation(operation, e);
    } finally {
        // Closing the lap before endOperations ensures this call appears in the report, which runs
        // even when stopping fails and then resets all counters.
        endOperation(operation, start);
        endOperations();
    }
  }

  @Override
  public void sync() throws PushAPIException {
    int operation = OPERATION_SYNC;
    long start = getCurrentThreadCpuTime();
    try {
      super.sync();
    } catch (Exception e) {
        throw catchOperation(operation, e);
    } finally {
        endOperation(operation, start);
    }
  }

  @Override
  public void triggerIndexingJob() throws PushAPIException {
    int operation = OPERATION_TRIGGERINDEXINGJOB;
    long start = getCurrentThreadCpuTime();
    try {
      super.triggerIndexingJob();
    } catch (Exception e) {
        throw catchOperation(operation, e);
    } finally {
        endOperation(operation, start);
    }
  }

  @Override
  public void triggerIndexingJobWhenIdle() throws PushAPIException {
    int operation = OPERATION_TRIGGERINDEXINGJOBWHENIDLE;
    long start = getCurrentThreadCpuTime();
    try {
      super.triggerIndexingJobWhenIdle();
    } catch (Exception e) {
        throw catchOperation(operation, e);
    } finally {
        endOperation(operation, start);
    }
  }

  @Override
  public void updateDocument(Document doc, String[] fields) throws PushAPIException {
    int operation = OPERATION_UPDATEDOCUMENT;
    long start = getCurrentThreadCpuTime();
    try {
      super.updateDocument(doc, fields);
      incOperationFamily(OPERATION_FAMILY_UPDATEDOCUMENT);
    } catch (Exception e) {
        throw catchOperation(operation, e);
    } finally {
        endOperation(operation, start);
    }
  }

  @Override
  public void updateDocumentList(Document[] docList, String[][] fieldsList) throws PushAPIException {
    int operation = OPERATION_UPDATEDOCUMENTLIST;
    long start = getCurrentThreadCpuTime();
    try {
      super.updateDocumentList(docList, fieldsList);
      // docList.length is the number of documents counted for the update family, regardless of
      // fieldsList.
      incOperationFamily(OPERATION_FAMILY_UPDATEDOCUMENT, docList.length);
    } catch (Exception e) {
        throw catchOperation(operation, e);
    } finally {
        endOperation(operation, start);
    }
  }

  @Override
  public void updateDocumentMetas(String uri, String stamp, MetaContainer metaContainer) throws PushAPIException {
    int operation = OPERATION_UPDATEDOCUMENTMETAS;
    long start = getCurrentThreadCpuTime();
    try {
      super.updateDocumentMetas(uri, stamp, metaContainer);
      incOperationFamily(OPERATION_FAMILY_UPDATEDOCUMENTMETAS);
    } catch (Exception e) {
        throw catchOperation(operation, e);
    } finally {
        endOperation(operation, start);
    }
  }

  @Override
  public void updateDocumentMetasList(String[] uriList, String[] stampList, MetaContainer[] metaContainerList)
    throws PushAPIException {
    int operation = OPERATION_UPDATEDOCUMENTMETASLIST;
    long start = getCurrentThreadCpuTime();
    try {
      super.updateDocumentMetasList(uriList, stampList, metaContainerList);
      // uriList.length sets the family count; the stamp and meta arrays are not read here.
      incOperationFamily(OPERATION_FAMILY_UPDATEDOCUMENTMETAS, uriList.length);
    } catch (Exception e) {
        throw catchOperation(operation, e);
    } finally {
        endOperation(operation, start);
    }
  }
}
