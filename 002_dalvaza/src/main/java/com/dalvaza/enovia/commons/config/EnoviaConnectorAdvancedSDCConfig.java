/*
 * Wraps an object of a configuration class that is known only by name at runtime, and exposes its
 * getters through reflection with no compile-time reference to that class. The outer wrapper and
 * each nested wrapper check the wrapped object's type once, in the constructor. On first use each
 * one builds a private helper that resolves the needed Method handles, and later calls reuse those
 * handles on the stored object. The outer wrapper also builds, caches and hands out nested
 * wrappers for the sub-objects that its own getters return. Every reflection or cast failure
 * surfaces as an unchecked RuntimeException.
 */
package com.dalvaza.enovia.commons.config;

import java.lang.reflect.Method;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// Reflective view of the connector's advanced SDC configuration; the real class is looked up by name at runtime.
public class EnoviaConnectorAdvancedSDCConfig
{
  /**
   * Wraps the object returned by the outer getTagWithSDCDirectives, and forwards isActivated and
   * toString to the public methods of the same name on the runtime class.
   */
  public static class SDCDirectives
  {
    /**
     * Guards the lazy creation of instance, so concurrent first calls build only one helper.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * Returns the helper and creates it on the first call. The lock makes the null check and the
     * assignment one step. The finally block releases the lock even when the helper's constructor
     * throws, and instance then stays null, so the next call tries again.
     */
    private SDCDirectivesImpl getInstance()
    {
      this.lock.lock();
      try {

        if (this.instance == null)
        {
          this.instance = new SDCDirectivesImpl();
        }

        return this.instance;

      } finally {

        this.lock.unlock();

      }
    }

    private final Object currentConfig;
    private final Class<?> clsSDCDirectives;

    public SDCDirectives(final Object currentConfig)
    {
      try
      {
        // Resolves the runtime class by its binary name, in which the $ separates the nested class
        // from its outer class. If the class is not on the classpath, the ClassNotFoundException
        // is rethrown wrapped in a RuntimeException and the wrapper is not built.
        this.clsSDCDirectives = Class.forName("com.dalvaza.codelibrary.connector.enovia.config.EnoviaConnectorAdvancedSDCConfig$SDCDirectives");
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }

      // isInstance returns false for null, so a null config is rejected here just like an object
      // of another class. The message starts with the object's string form, e.g. "null must be
      // instance of ...".
      if (!this.clsSDCDirectives.isInstance(currentConfig))
      {
        throw new IllegalArgumentException("" + currentConfig + " must be instance of com.dalvaza.codelibrary.connector.enovia.config.EnoviaConnectorAdvancedSDCConfig$SDCDirectives");
      }
      this.currentConfig = currentConfig;
    }

    /**
     * Null until the first call that needs reflection, and only written while the lock is held.
     */
    private SDCDirectivesImpl instance = null;

    @Override
    public String toString()
    {
      // toString also goes through reflection, so it returns the wrapped object's own text rather
      // than this wrapper's default.
      return getInstance().toString(this.currentConfig);
    }

    public Boolean isActivated()
    {
      return getInstance().isActivated(this.currentConfig);
    }

    /**
     * Inner (non-static) class, so it can read clsSDCDirectives from the enclosing wrapper; each
     * wrapper instance builds its own helper.
     */
    private class SDCDirectivesImpl
    {
      private final Method mthtoString;
      private final Method mthisActivated;

      /**
       * getMethod finds only public methods. A missing name throws NoSuchMethodException, which is
       * wrapped and thrown from the first accessor call rather than from the wrapper's
       * constructor, because this helper is built lazily. toString always resolves, since every
       * class inherits it from Object.
       */
      public SDCDirectivesImpl()
      {
        try
        {
          final Class cls = clsSDCDirectives;
          this.mthtoString = cls.getMethod("toString");
          this.mthisActivated = cls.getMethod("isActivated");
        }
        catch (Exception e)
        {
          throw new RuntimeException(e);
        }
      }

      public String toString(final Object config)
      {
        try
        {
          // invoke dispatches virtually, so an override in the runtime class is used. Three
          // failures all end up wrapped in a RuntimeException: a checked reflection error, an
          // exception from the target (which arrives as InvocationTargetException), and a
          // ClassCastException from the cast.
          return (String) this.mthtoString.invoke(config);
        }
        catch (Exception e)
        {
          throw new RuntimeException(e);
        }
      }

      public Boolean isActivated(final Object config)
      {
        try
        {
          // A null returned by the target passes through the cast unchanged, so callers may
          // receive null.
          return (Boolean) this.mthisActivated.invoke(config);
        }
        catch (Exception e)
        {
          throw new RuntimeException(e);
        }
      }
    }
  }

  /**
   * Same pattern as SDCDirectives, applied to the object returned by getLastVersionManager and
   * exposing its Integer getMethod value.
   */
  public static class LastVersionManager
  {
    private final Lock lock = new ReentrantLock();

    private LastVersionManagerImpl getInstance()
    {
      this.lock.lock();
      try {

        if (this.instance == null)
        {
          this.instance = new LastVersionManagerImpl();
        }

        return this.instance;

      } finally {

        this.lock.unlock();

      }
    }

    private final Object currentConfig;
    private final Class<?> clsLastVersionManager;

    public LastVersionManager(final Object currentConfig)
    {
      try
      {
        this.clsLastVersionManager = Class.forName("com.dalvaza.codelibrary.connector.enovia.config.EnoviaConnectorAdvancedSDCConfig$LastVersionManager");
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }

      if (!this.clsLastVersionManager.isInstance(currentConfig))
      {
        throw new IllegalArgumentException("" + currentConfig + " must be instance of com.dalvaza.codelibrary.connector.enovia.config.EnoviaConnectorAdvancedSDCConfig$LastVersionManager");
      }
      this.currentConfig = currentConfig;
    }

    private LastVersionManagerImpl instance = null;

    @Override
    public String toString()
    {
      return getInstance().toString(this.currentConfig);
    }

    public Integer getMethod()
    {
      return getInstance().getMethod(this.currentConfig);
    }

    private class LastVersionManagerImpl
    {
      private final Method mthtoString;
      private final Method mthgetMethod;

      public LastVersionManagerImpl()
      {
        try
        {
          final Class cls = clsLastVersionManager;
          this.mthtoString = cls.getMethod("toString");
          // The string names the runtime class's own getMethod getter, which is looked up with
          // Class.getMethod; the two only share a name.
          this.mthgetMethod = cls.getMethod("getMethod");
        }
        catch (Exception e)
        {
          throw new RuntimeException(e);
        }
      }

      public String toString(final Object config)
      {
        try
        {
          return (String) this.mthtoString.invoke(config);
        }
        catch (Exception e)
        {
          throw new RuntimeException(e);
        }
      }

      public Integer getMethod(final Object config)
      {
        try
        {
          return (Integer) this.mthgetMethod.invoke(config);
        }
        catch (Exception e)
        {
          throw new RuntimeException(e);
        }
      }
    }
  }

  /**
   * Same pattern, applied to the object returned by getLastVersionJoiner, with one extra String
   * getter.
   */
  public static class LastVersionJoiner
  {
    private final Lock lock = new ReentrantLock();

    private LastVersionJoinerImpl getInstance()
    {
      this.lock.lock();
      try {

        if (this.instance == null)
        {
          this.instance = new LastVersionJoinerImpl();
        }

        return this.instance;

      } finally {

        this.lock.unlock();

      }
    }

    private final Object currentConfig;
    private final Class<?> clsLastVersionJoiner;

    public LastVersionJoiner(final Object currentConfig)
    {
      try
      {
        this.clsLastVersionJoiner = Class.forName("com.dalvaza.codelibrary.connector.enovia.config.EnoviaConnectorAdvancedSDCConfig$LastVersionJoiner");
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }

      if (!this.clsLastVersionJoiner.isInstance(currentConfig))
      {
        throw new IllegalArgumentException("" + currentConfig + " must be instance of com.dalvaza.codelibrary.connector.enovia.config.EnoviaConnectorAdvancedSDCConfig$LastVersionJoiner");
      }
      this.currentConfig = currentConfig;
    }

    private LastVersionJoinerImpl instance = null;

    @Override
    public String toString()
    {
      return getInstance().toString(this.currentConfig);
    }

    public Integer getMethod()
    {
      return getInstance().getMethod(this.currentConfig);
    }

    public String getAggregationBuiltin()
    {
      return getInstance().getAggregationBuiltin(this.currentConfig);
    }

    private class LastVersionJoinerImpl
    {
      private final Method mthtoString;
      private final Method mthgetMethod;
      private final Method mthgetAggregationBuiltin;

      public LastVersionJoinerImpl()
      {
        try
        {
          final Class cls = clsLastVersionJoiner;
          this.mthtoString = cls.getMethod("toString");
          this.mthgetMethod = cls.getMethod("getMethod");
          this.mthgetAggregationBuiltin = cls.getMethod("getAggregationBuiltin");
        }
        catch (Exception e)
        {
          throw new RuntimeException(e);
        }
      }

      public String toString(final Object config)
      {
        try
        {
          return (String) this.mthtoString.invoke(config);
        }
        catch (Exception e)
        {
          throw new RuntimeException(e);
        }
      }

      public Integer getMethod(final Object config)
      {
        try
        {
          return (Integer) this.mthgetMethod.invoke(config);
        }
        catch (Exception e)
        {
          throw new RuntimeException(e);
        }
      }

      public String getAggregationBuiltin(final Object config)
      {
        try
        {
          return (String) this.mthgetAggregationBuiltin.invoke(config);
        }
        catch (Exception e)
        {
          throw new RuntimeException(e);
        }
      }
    }
  }

  /**
   * Cached nested wrappers. Each is created on its first request while the lock is held, then
   * returned unchanged for the life of this object.
   */
  private SDCDirectives oSDCDirectives = null;
  private LastVersionManager oLastVersionManager = null;
  private LastVersionJoiner oLastVersionJoiner = null;

  /**
   * One lock guards instance and all three cached nested wrappers. It must be reentrant, because
   * the getters below call getInstance while already holding it, and a non-reentrant lock would
   * block at that point.
   */
  private final Lock lock = new ReentrantLock();

  private EnoviaConnectorAdvancedSDCConfigImpl getInstance()
  {
    this.lock.lock();
    try {

      if (this.instance == null)
      {
        this.instance = new EnoviaConnectorAdvancedSDCConfigImpl();
      }

      return this.instance;

    } finally {

      this.lock.unlock();

    }
  }

  private final Class<?> clsEnoviaConnectorAdvancedSDCConfig;

  /**
   * Applies the same checks as the nested wrappers. A missing class gives a RuntimeException, and
   * null or an object of another type gives an IllegalArgumentException.
   */
  public EnoviaConnectorAdvancedSDCConfig(final Object currentConfig)
  {
    try
    {
      this.clsEnoviaConnectorAdvancedSDCConfig = Class.forName("com.dalvaza.codelibrary.connector.enovia.config.EnoviaConnectorAdvancedSDCConfig");
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }

    if (!this.clsEnoviaConnectorAdvancedSDCConfig.isInstance(currentConfig))
    {
      throw new IllegalArgumentException("" + currentConfig + " must be instance of com.dalvaza.codelibrary.connector.enovia.config.EnoviaConnectorAdvancedSDCConfig");
    }
    this.currentConfig = currentConfig;
  }

  /**
   * Resolves all five getters at once, so a single missing name makes every accessor that needs
   * this helper fail, getMethods included.
   */
  private class EnoviaConnectorAdvancedSDCConfigImpl
  {
    private final Method mthgetMethods;
    private final Method mthgetDisableAutomaticSDCPush;
    private final Method mthgetTagWithSDCDirectives;
    private final Method mthgetLastVersionManager;
    private final Method mthgetLastVersionJoiner;

    public EnoviaConnectorAdvancedSDCConfigImpl()
    {
      try
      {
        final Class cls = clsEnoviaConnectorAdvancedSDCConfig;
        this.mthgetMethods = cls.getMethod("getMethods");
        this.mthgetDisableAutomaticSDCPush = cls.getMethod("getDisableAutomaticSDCPush");
        this.mthgetTagWithSDCDirectives = cls.getMethod("getTagWithSDCDirectives");
        this.mthgetLastVersionManager = cls.getMethod("getLastVersionManager");
        this.mthgetLastVersionJoiner = cls.getMethod("getLastVersionJoiner");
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
        return (String[]) this.mthgetMethods.invoke(config);
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }

    public Boolean getDisableAutomaticSDCPush(final Object config)
    {
      try
      {
        return (Boolean) this.mthgetDisableAutomaticSDCPush.invoke(config);
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }

    /**
     * Returned as Object because the runtime type is known only by name. getTagWithSDCDirectives
     * wraps the result in SDCDirectives, whose constructor checks its type.
     */
    public Object getTagWithSDCDirectives(final Object config)
    {
      try
      {
        return this.mthgetTagWithSDCDirectives.invoke(config);
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }

    public Object getLastVersionManager(final Object config)
    {
      try
      {
        return this.mthgetLastVersionManager.invoke(config);
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }

    public Object getLastVersionJoiner(final Object config)
    {
      try
      {
        return this.mthgetLastVersionJoiner.invoke(config);
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }
  }

  private EnoviaConnectorAdvancedSDCConfigImpl instance = null;

  private final Object currentConfig;

  public SDCDirectives getTagWithSDCDirectives()
  {
    this.lock.lock();
    try {

      // If the runtime getter returns null or an object of another type, the SDCDirectives
      // constructor throws and nothing is cached, so the next call tries again.
      if (this.oSDCDirectives == null)
      {
        this.oSDCDirectives = new SDCDirectives(getInstance().getTagWithSDCDirectives(this.currentConfig));
      }

      return this.oSDCDirectives;

    } finally {

      this.lock.unlock();

    }
  }

  public LastVersionManager getLastVersionManager()
  {
    this.lock.lock();
    try {

      if (this.oLastVersionManager == null)
      {
        this.oLastVersionManager = new LastVersionManager(getInstance().getLastVersionManager(this.currentConfig));
      }

      return this.oLastVersionManager;

    } finally {

      this.lock.unlock();

    }
  }

  public LastVersionJoiner getLastVersionJoiner()
  {
    this.lock.lock();
    try {

      if (this.oLastVersionJoiner == null)
      {
        this.oLastVersionJoiner = new LastVersionJoiner(getInstance().getLastVersionJoiner(this.currentConfig));
      }

      return this.oLastVersionJoiner;

    } finally {

      this.lock.unlock();

    }
  }

  /**
   * Invoked through reflection on every call and not cached, so each call returns whatever the
   * runtime getter returns at that moment.
   */
  public String[] getMethods()
  {
    return getInstance().getMethods(this.currentConfig);
  }

  public Boolean getDisableAutomaticSDCPush()
  {
    return getInstance().getDisableAutomaticSDCPush(this.currentConfig);
  }
}
