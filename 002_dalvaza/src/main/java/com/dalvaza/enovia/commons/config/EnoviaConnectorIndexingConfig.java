/*
 * Wraps an object of an indexing configuration class known only by name, and forwards each public
 * getter, together with the stored object, to a lazily built helper. The constructor resolves the
 * class and rejects null or an object of another type. On the first getter call the helper is
 * created once, under the lock, and receives this wrapper.
 */
package com.dalvaza.enovia.commons.config;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// Reflective view of the connector's indexing configuration; the real class is looked up by name at runtime.
public class EnoviaConnectorIndexingConfig
{
  private final Lock lock = new ReentrantLock();

  private EnoviaConnectorIndexingConfigImpl getInstance()
  {
    this.lock.lock();
    try {

      if (this.instance == null)
      {
        // Created at most once, because the null check and the assignment both run while the lock
        // is held.
        this.instance = new EnoviaConnectorIndexingConfigImpl(this);
      }

      return this.instance;

    } finally {

      this.lock.unlock();

    }
  }

  private final Object currentConfig;
  /**
   * Left package-private rather than private, so code in this package can read the resolved class.
   */
  final Class<?> clsEnoviaConnectorIndexingConfig;

  public EnoviaConnectorIndexingConfig(final Object currentConfig)
  {
    try
    {
      this.clsEnoviaConnectorIndexingConfig = Class.forName("com.dalvaza.codelibrary.connector.enovia.config.EnoviaConnectorIndexingConfig");
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }

    // isInstance is false for null, so a null config fails here with an IllegalArgumentException.
    if (!this.clsEnoviaConnectorIndexingConfig.isInstance(currentConfig))
    {
      throw new IllegalArgumentException("" + currentConfig + " must be instance of com.dalvaza.codelibrary.connector.enovia.config.EnoviaConnectorIndexingConfig");
    }
    this.currentConfig = currentConfig;
  }

  private EnoviaConnectorIndexingConfigImpl instance = null;

  public String[] getMethods()
  {
    return getInstance().getMethods(this.currentConfig);
  }

  public Boolean getIndexFilesAsSeparateDocuments()
  {
    return getInstance().getIndexFilesAsSeparateDocuments(this.currentConfig);
  }

  public Boolean getIndexBusinessObjects()
  {
    return getInstance().getIndexBusinessObjects(this.currentConfig);
  }

  public Boolean getFullIndexingMode()
  {
    return getInstance().getFullIndexingMode(this.currentConfig);
  }

  public Boolean getIndexSecurity()
  {
    return getInstance().getIndexSecurity(this.currentConfig);
  }

  public String getSecurityIndexType()
  {
    return getInstance().getSecurityIndexType(this.currentConfig);
  }

  public String getTenant()
  {
    return getInstance().getTenant(this.currentConfig);
  }

  public Boolean getIndexFiles()
  {
    return getInstance().getIndexFiles(this.currentConfig);
  }

  public Boolean isIndexingACL()
  {
    return getInstance().isIndexingACL(this.currentConfig);
  }

  public Integer getSecurityFullScanFrequence()
  {
    return getInstance().getSecurityFullScanFrequence(this.currentConfig);
  }
}
