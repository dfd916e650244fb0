/*
 * Wraps an object of a sizing configuration class known only by name, and forwards each getter to
 * it through reflection. The constructor resolves the class and checks the object's type. The
 * first getter call builds, under the lock, a helper that looks up all ten Method handles, and
 * every later call reuses them on the stored object. Results are cast to the boxed types shown,
 * and any lookup, invocation or cast failure is rethrown as a RuntimeException.
 */
package com.dalvaza.enovia.commons.config;

import java.lang.reflect.Method;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// Reflective view of the connector's advanced sizing configuration; the real class is looked up by name at runtime.
public class EnoviaConnectorAdvancedSizingConfig
{
  /**
   * Guards the one-time creation of instance; without it, two first callers could each build a
   * helper.
   */
  private final Lock lock = new ReentrantLock();

  /**
   * Construction of the wrapper does no method lookup, so a missing getter is reported on the
   * first accessor call. The finally block releases the lock even if the helper's constructor
   * throws, and instance then stays null so the next call retries.
   */
  private EnoviaConnectorAdvancedSizingConfigImpl getInstance()
  {
    this.lock.lock();
    try {

      if (this.instance == null)
      {
        this.instance = new EnoviaConnectorAdvancedSizingConfigImpl();
      }

      return this.instance;

    } finally {

      this.lock.unlock();

    }
  }

  private final Object currentConfig;
  private final Class<?> clsEnoviaConnectorAdvancedSizingConfig;

  public EnoviaConnectorAdvancedSizingConfig(final Object currentConfig)
  {
    try
    {
      // If the class is missing from the classpath, construction fails with a RuntimeException
      // that wraps the ClassNotFoundException.
      this.clsEnoviaConnectorAdvancedSizingConfig = Class.forName("com.dalvaza.codelibrary.connector.enovia.config.EnoviaConnectorAdvancedSizingConfig");
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }

    // Also rejects null, because isInstance returns false for null.
    if (!this.clsEnoviaConnectorAdvancedSizingConfig.isInstance(currentConfig))
    {
      throw new IllegalArgumentException("" + currentConfig + " must be instance of com.dalvaza.codelibrary.connector.enovia.config.EnoviaConnectorAdvancedSizingConfig");
    }
    this.currentConfig = currentConfig;
  }

  private EnoviaConnectorAdvancedSizingConfigImpl instance = null;

  public String[] getMethods()
  {
    return getInstance().getMethods(this.currentConfig);
  }

  public Integer getWorkUnitsByPartialCheckpoint()
  {
    return getInstance().getWorkUnitsByPartialCheckpoint(this.currentConfig);
  }

  public Integer getCheckpointDelayInMinutes()
  {
    return getInstance().getCheckpointDelayInMinutes(this.currentConfig);
  }

  public Integer getMaxDocsPerType()
  {
    return getInstance().getMaxDocsPerType(this.currentConfig);
  }

  public Integer getBOTypeExecutorThreads()
  {
    return getInstance().getBOTypeExecutorThreads(this.currentConfig);
  }

  /**
   * Cast to String, not Integer like the other thread count. If the runtime getter returns
   * anything else, the cast fails and surfaces as a RuntimeException.
   */
  public String getBOTypeChunkExecutorThreads()
  {
    return getInstance().getBOTypeChunkExecutorThreads(this.currentConfig);
  }

  public Long getSkipBOIfBiggerThan()
  {
    return getInstance().getSkipBOIfBiggerThan(this.currentConfig);
  }

  public Long getBOTypeMaxErrors()
  {
    return getInstance().getBOTypeMaxErrors(this.currentConfig);
  }

  public String getPersistBOErrorsInDirectory()
  {
    return getInstance().getPersistBOErrorsInDirectory(this.currentConfig);
  }

  public Short getBucketSize()
  {
    return getInstance().getBucketSize(this.currentConfig);
  }

  /**
   * Inner class, so it can read clsEnoviaConnectorAdvancedSizingConfig from the enclosing wrapper.
   * All ten lookups happen together, so one absent name makes every getter of this wrapper fail,
   * not just its own.
   */
  private class EnoviaConnectorAdvancedSizingConfigImpl
  {
    private final Method mthgetMethods;
    private final Method mthgetWorkUnitsByPartialCheckpoint;
    private final Method mthgetCheckpointDelayInMinutes;
    private final Method mthgetMaxDocsPerType;
    private final Method mthgetBOTypeExecutorThreads;
    private final Method mthgetBOTypeChunkExecutorThreads;
    private final Method mthgetSkipBOIfBiggerThan;
    private final Method mthgetBOTypeMaxErrors;
    private final Method mthgetPersistBOErrorsInDirectory;
    private final Method mthgetBucketSize;

    public EnoviaConnectorAdvancedSizingConfigImpl()
    {
      try
      {
        final Class cls = clsEnoviaConnectorAdvancedSizingConfig;
        this.mthgetMethods = cls.getMethod("getMethods");
        this.mthgetWorkUnitsByPartialCheckpoint = cls.getMethod("getWorkUnitsByPartialCheckpoint");
        this.mthgetCheckpointDelayInMinutes = cls.getMethod("getCheckpointDelayInMinutes");
        this.mthgetMaxDocsPerType = cls.getMethod("getMaxDocsPerType");
        this.mthgetBOTypeExecutorThreads = cls.getMethod("getBOTypeExecutorThreads");
        this.mthgetBOTypeChunkExecutorThreads = cls.getMethod("getBOTypeChunkExecutorThreads");
        this.mthgetSkipBOIfBiggerThan = cls.getMethod("getSkipBOIfBiggerThan");
        this.mthgetBOTypeMaxErrors = cls.getMethod("getBOTypeMaxErrors");
        this.mthgetPersistBOErrorsInDirectory = cls.getMethod("getPersistBOErrorsInDirectory");
        this.mthgetBucketSize = cls.getMethod("getBucketSize");
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }

    public String[] getMethods(final Object config)
    {
      try
      {
        // Returns the target's array object as it is; a null return passes through the cast
        // unchanged.
        return (String[]) this.mthgetMethods.invoke(config);
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }

    public Integer getWorkUnitsByPartialCheckpoint(final Object config)
    {
      try
      {
        return (Integer) this.mthgetWorkUnitsByPartialCheckpoint.invoke(config);
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }

    public Integer getCheckpointDelayInMinutes(final Object config)
    {
      try
      {
        return (Integer) this.mthgetCheckpointDelayInMinutes.invoke(config);
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }

    public Integer getMaxDocsPerType(final Object config)
    {
      try
      {
        return (Integer) this.mthgetMaxDocsPerType.invoke(config);
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }

    public Integer getBOTypeExecutorThreads(final Object config)
    {
      try
      {
        return (Integer) this.mthgetBOTypeExecutorThreads.invoke(config);
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }

    public String getBOTypeChunkExecutorThreads(final Object config)
    {
      try
      {
        return (String) this.mthgetBOTypeChunkExecutorThreads.invoke(config);
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }

    public Long getSkipBOIfBiggerThan(final Object config)
    {
      try
      {
        // invoke boxes a primitive long return into a Long, so a getter returning either long or
        // Long satisfies this cast.
        return (Long) this.mthgetSkipBOIfBiggerThan.invoke(config);
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }

    public Long getBOTypeMaxErrors(final Object config)
    {
      try
      {
        return (Long) this.mthgetBOTypeMaxErrors.invoke(config);
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }

    public String getPersistBOErrorsInDirectory(final Object config)
    {
      try
      {
        return (String) this.mthgetPersistBOErrorsInDirectory.invoke(config);
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }

    public Short getBucketSize(final Object config)
    {
      try
      {
        // Cast to Short, not Integer. A getter returning int or Integer would be boxed to Integer
        // by invoke, fail this cast with a ClassCastException, and surface wrapped in a
        // RuntimeException.
        return (Short) this.mthgetBucketSize.invoke(config);
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }
  }
}
