/*
 * Serves key/value settings read from one properties file and rereads that file when it changes,
 * checking its modification time at most once per configured interval. Every overridden read first
 * calls loadIfNeeded. When needToLoad says so, loadIfNeeded parses the file into a fresh
 * Properties, passes the old and new versions to each registered handler through onReload, then
 * swaps the fresh object into currentPropertiesVersion; the inherited table itself is never
 * filled. Handler registration and notification share a read/write lock, while swaps and reads of
 * the current version share one static lock. Loading and storing through streams, readers and
 * writers throw UnsupportedOperationException.
 */
package com.dalvaza.papi.enovia.commons.utils;

import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.Slf4jLoggerWrapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This implementation of the Properties collection allows to automatically reload properties from
 * file at a specific interval
 */
public class ReloadableProperties extends Properties {

  private static final long serialVersionUID = 1L;

  /**
   * With these defaults the file's modification time is checked at most once every 10 seconds,
   * which is 10000 ms once needToLoad converts it.
   */
  private static final int DEFAULT_CHECK_INTERVAL = 10;
  private static final TimeUnit DEFAULT_CHECK_INTERVAL_TIME_UNIT = TimeUnit.SECONDS;

  /**
   * Static, so one monitor is shared by every instance in the JVM: a swap in one instance briefly
   * blocks reads in all the others.
   */
  private static final Object PROPERTIES_LOCK = new Object(); //NOSONAR

  private final String propertiesFilePath;
  private final File propertiesFile;
  private final int checkInterval;
  private final TimeUnit checkIntervalTimeUnit;
  private final List<ReloadablePropertiesHandler> reloadHandlers;
  private final ReadWriteLock reloadHandlersLock;
  private long propertiesLastModifiedDateTime;
  /**
   * Wall-clock millis of the last successful load, or of the last check that found the file
   * unchanged; needToLoad measures the interval from here, and -1 forces a load.
   */
  private long lastFileCheckDateTime;
  /**
   * Snapshot that all reads delegate to; it is null until the first loadIfNeeded, which is why
   * every accessor loads first.
   */
  private Properties currentPropertiesVersion;

  public ReloadableProperties(String propertiesFilePath) {
    this(propertiesFilePath, DEFAULT_CHECK_INTERVAL, DEFAULT_CHECK_INTERVAL_TIME_UNIT);
  }

  public ReloadableProperties(String propertiesFilePath, ReloadablePropertiesHandler propertiesHandler) {
    this(propertiesFilePath, propertiesHandler, DEFAULT_CHECK_INTERVAL, DEFAULT_CHECK_INTERVAL_TIME_UNIT);
  }

  public ReloadableProperties(String propertiesFilePath, int checkInterval, TimeUnit checkIntervalTimeUnit) {
    this(propertiesFilePath, null, checkInterval, checkIntervalTimeUnit);
  }

  /**
   * No file access happens here, so a missing file only surfaces on the first read, as an
   * IllegalStateException.
   */
  public ReloadableProperties(String propertiesFilePath, ReloadablePropertiesHandler propertiesHandler, int checkInterval, TimeUnit checkIntervalTimeUnit) {
    // Only these three units are accepted and any other throws; a null unit fails with a
    // NullPointerException when toString is called for the message.
    if (checkIntervalTimeUnit != TimeUnit.MILLISECONDS && checkIntervalTimeUnit != TimeUnit.SECONDS && checkIntervalTimeUnit != TimeUnit.MINUTES) {
      throw new IllegalArgumentException("TimeUnit '" + checkIntervalTimeUnit.toString() + "' is not supported");
    }

    this.propertiesFilePath = propertiesFilePath;
    this.propertiesFile = new File(propertiesFilePath);
    this.checkInterval = checkInterval;
    this.checkIntervalTimeUnit = checkIntervalTimeUnit;
    this.reloadHandlers = Lists.newArrayList();
    this.reloadHandlersLock = new ReentrantReadWriteLock();
    if (propertiesHandler != null) {
      reloadHandlers.add(propertiesHandler);
    }
    // Initialization values for check
    this.propertiesLastModifiedDateTime = -1;
    this.lastFileCheckDateTime = -1;
  }

  /**
   * Names are gathered under the read lock and the append is done under the write lock, as two
   * separate steps. A handler whose name is already present is only logged at verbose level and is
   * still appended, so both entries are called on each reload.
   */
  public void registerPropertiesHandler(ReloadablePropertiesHandler propertiesHandler) {
    Set<String> names;
    reloadHandlersLock.readLock().lock();
    try {
      names = Sets.newHashSetWithExpectedSize(reloadHandlers.size());
      for (ReloadablePropertiesHandler lCur : reloadHandlers) {
        names.add(lCur.getName());
      }
    } finally {
      reloadHandlersLock.readLock().unlock();
    }
    if (names.contains(propertiesHandler.getName())) {
      Slf4jLoggerWrapper.getLogger(getClass())
          .verbose("Reloadable handler '{}' already registred", propertiesHandler.getName());
    }
    // Must not be reached from inside a handler's onReload: that thread already holds the read
    // lock, and ReentrantReadWriteLock does not let a read holder take the write lock, so the call
    // would block.
    reloadHandlersLock.writeLock().lock();
    try {
      reloadHandlers.add(propertiesHandler);
    } finally {
      reloadHandlersLock.writeLock().unlock();
    }
  }

  /* ------------------------------------------------------------------------
   * Overridden API
   * ------------------------------------------------------------------------ */

  @Override
  public String getProperty(String key, String defaultValue) {
    // The load runs under the instance monitor held by loadIfNeeded; the read then happens under
    // the shared lock so it never overlaps a swap.
    loadIfNeeded();
    synchronized (PROPERTIES_LOCK) {
      return currentPropertiesVersion.getProperty(key, defaultValue);
    }
  }

  @Override
  public String getProperty(String key) {
    loadIfNeeded();
    synchronized (PROPERTIES_LOCK) {
      return currentPropertiesVersion.getProperty(key);
    }
  }

  @Override
  public void list(PrintStream out) {
    loadIfNeeded();
    synchronized (PROPERTIES_LOCK) {
      currentPropertiesVersion.list(out);
    }
  }

  @Override
  public void list(PrintWriter out) {
    loadIfNeeded();
    synchronized (PROPERTIES_LOCK) {
      currentPropertiesVersion.list(out);
    }
  }

  @Override
  public void load(InputStream inStream) throws IOException {
    throw new UnsupportedOperationException("NOT SUPPORTED");
  }

  @Override
  public void load(Reader reader) throws IOException {
    throw new UnsupportedOperationException("NOT SUPPORTED");
  }

  @Override
  public void loadFromXML(InputStream in) throws IOException, InvalidPropertiesFormatException {
    throw new UnsupportedOperationException("NOT SUPPORTED");
  }

  @Override
  public Enumeration<?> propertyNames() {
    loadIfNeeded();
    synchronized (PROPERTIES_LOCK) {
      return currentPropertiesVersion.propertyNames();
    }
  }

  @Override
  public synchronized boolean isEmpty() {
    loadIfNeeded();
    synchronized (PROPERTIES_LOCK) {
      return currentPropertiesVersion.isEmpty();
    }
  }

  @Override
  public synchronized Enumeration<Object> keys() {
    loadIfNeeded();
    synchronized (PROPERTIES_LOCK) {
      return currentPropertiesVersion.keys();
    }
  }

  @Override
  public synchronized Enumeration<Object> elements() {
    loadIfNeeded();
    synchronized (PROPERTIES_LOCK) {
      return currentPropertiesVersion.elements();
    }
  }

  @Override
  public synchronized boolean contains(Object value) {
    loadIfNeeded();
    synchronized (PROPERTIES_LOCK) {
      return currentPropertiesVersion.contains(value);
    }
  }

  @Override
  public boolean containsValue(Object value) {
    loadIfNeeded();
    synchronized (PROPERTIES_LOCK) {
      return currentPropertiesVersion.containsValue(value);
    }
  }

  @Override
  public synchronized boolean containsKey(Object key) {
    loadIfNeeded();
    synchronized (PROPERTIES_LOCK) {
      return currentPropertiesVersion.containsKey(key);
    }
  }

  @Override
  public synchronized Object get(Object key) {
    loadIfNeeded();
    synchronized (PROPERTIES_LOCK) {
      return currentPropertiesVersion.get(key);
    }
  }

  @Override
  public Object put(Object key, Object value) {
    loadIfNeeded();
    // The write goes into the current snapshot without PROPERTIES_LOCK and never reaches the file.
    // The next reload replaces the snapshot, so the value lasts only until the file changes.
    return currentPropertiesVersion.put(key, value);
  }

  @Override
  public Set<Object> keySet() {
    loadIfNeeded();
    synchronized (PROPERTIES_LOCK) {
      // The returned view is bound to the snapshot current at call time and does not follow later
      // reloads; the same holds for the enumerations and the entry set.
      return currentPropertiesVersion.keySet();
    }
  }

  @Override
  public Set<Map.Entry<Object, Object>> entrySet() {
    loadIfNeeded();
    synchronized (PROPERTIES_LOCK) {
      return currentPropertiesVersion.entrySet();
    }
  }

  @Override
  public Object setProperty(String key, String value) {
    loadIfNeeded();
    return currentPropertiesVersion.setProperty(key, value);
  }

  @Override
  public void store(OutputStream out, String comments) throws IOException {
    throw new UnsupportedOperationException("NOT SUPPORTED");
  }

  @Override
  public void store(Writer writer, String comments) throws IOException {
    throw new UnsupportedOperationException("NOT SUPPORTED");
  }

  @Override
  public void storeToXML(OutputStream os, String comment, String encoding) throws IOException {
    throw new UnsupportedOperationException("NOT SUPPORTED");
  }

  @Override
  public void storeToXML(OutputStream os, String comment) throws IOException {
    throw new UnsupportedOperationException("NOT SUPPORTED");
  }

  @Override
  public Set<String> stringPropertyNames() {
    loadIfNeeded();
    synchronized (PROPERTIES_LOCK) {
      return currentPropertiesVersion.stringPropertyNames();
    }
  }

  /* ------------------------------------------------------------------------
   * Private API
   * ------------------------------------------------------------------------ */

  private synchronized void loadIfNeeded() {
    // Synchronized on the instance, so at most one thread per instance checks and reloads at a
    // time; the synchronized accessors reenter this monitor without blocking.
    if (needToLoad()) {
      Properties newProperties = new Properties();
      // The stream is closed on every path, including when load throws.
      try (FileInputStream lFis = new FileInputStream(propertiesFile)) {
        newProperties.load(lFis);
        // Handlers run before the swap, so they receive the previous snapshot (null on the first
        // load) and the new one; if reading or parsing throws, no handler runs.
        onReload(newProperties);
      } catch (FileNotFoundException lEx) {
        // On failure the old snapshot and both timestamps are left as they were, so the next read
        // retries. On the first load there is no snapshot, so every read throws until the file can
        // be read.
        throw new IllegalStateException("File '" + propertiesFilePath + "' does not exist", lEx);
      } catch (IOException lEx) {
        throw new IllegalStateException("File '" + propertiesFilePath + "' cannot be loaded", lEx);
      }
      synchronized (PROPERTIES_LOCK) {
        currentPropertiesVersion = newProperties;
      }
      propertiesLastModifiedDateTime = propertiesFile.lastModified();
      lastFileCheckDateTime = System.currentTimeMillis();
    }
  }

  /**
   * A failure in any handler, even an Error, is logged at info and skipped, so the remaining
   * handlers still run and the reload still completes.
   */
  private void onReload(Properties newProperties) {
    reloadHandlersLock.readLock().lock();
    try {
      for (ReloadablePropertiesHandler lCB : reloadHandlers) {
        try {
          lCB.onReload(currentPropertiesVersion, newProperties);
        } catch (Throwable lEx) {
          LoggerWrapper logger = LoggerWrapper.getLogger(getClass());
          logger.info("An error has occured while running ReloadablePropertiesHandler named '{}' (class='{}')",
                      lEx, lCB.getName(), lCB.getClass().getName());
        }
      }
    } finally {
      reloadHandlersLock.readLock().unlock();
    }
  }

  /**
   * Decides by timestamp comparisons whether to reread the file. With the defaults and a last
   * check at t=0, a read at t=4 s returns false without touching the disk. A read at t=12 s stats
   * the file. If it is unchanged, the check time moves to 12 s, so the next stat comes no earlier
   * than t=22 s. If it is newer, the method returns true and loadIfNeeded resets the check time
   * after loading.
   */
  private boolean needToLoad() {
    if (currentPropertiesVersion == null || lastFileCheckDateTime == -1) {
      return true;
    } else {
      long curTime = System.currentTimeMillis();
      if (curTime - lastFileCheckDateTime >= checkIntervalTimeUnit.toMillis(checkInterval)) {
        if (propertiesFile.lastModified() > propertiesLastModifiedDateTime) {
          return true;
        } else {
          lastFileCheckDateTime = curTime;
        }
      }
      return false;
    }
  }

}
