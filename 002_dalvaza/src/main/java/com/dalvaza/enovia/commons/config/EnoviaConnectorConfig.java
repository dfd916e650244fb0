/*
 * Wraps a configuration object whose class is loaded by name at runtime, and exposes its settings
 * through typed getters that call the matching public getter on that object by reflection. The
 * constructor checks the object's type once. On first use, a lazily created inner helper looks up
 * every getter's Method and caches them; each public getter then hands the wrapped object to the
 * helper, which invokes the method and casts the result. Three nested sections (indexing, advanced
 * and connectivity) are built on first request from the objects their getters return, and are
 * reused afterwards. A per-wrapper lock guards the lazy creation of the helper and the sections,
 * and any lookup, invocation or cast failure surfaces as an unchecked RuntimeException.
 */
package com.dalvaza.enovia.commons.config;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds one wrapped target for its whole life. The target field is final and never replaced, so
 * the cached helper and section objects stay bound to the same object.
 */
public class EnoviaConnectorConfig {

  // EnoviaConnectorConfig.indexing

  private EnoviaConnectorIndexingConfig oEnoviaConnectorIndexingConfig = null;

  // EnoviaConnectorConfig.advanced

  private EnoviaConnectorAdvancedConfig oEnoviaConnectorAdvancedConfig = null;

  // EnoviaConnectorConfig.connectivity

  private EnoviaConnectorConnectivityConfig oEnoviaConnectorConnectivityConfig = null;

  /**
   * Guards instance and the three section fields. It must be reentrant because getIndexing,
   * getAdvanced and getConnectivity hold it while calling getInstance, which takes it again; a
   * non-reentrant lock would block forever on that second acquire.
   */
  private final Lock lock = new ReentrantLock();

  /**
   * The wrapped target, passed as the receiver to every reflective call. The constructor has
   * checked that it is an instance of the loaded class.
   */
  private final Object currentConfig;

  /**
   * Class loaded by name in the constructor; the helper resolves every Method against it, so this
   * wrapper holds no compile-time reference to that class.
   */
  private final Class<?> clsEnoviaConnectorConfig;

  public EnoviaConnectorConfig(Object currentConfig) {
    try {
      // Class.forName uses this class's loader. If the named class cannot be found or initialised,
      // the checked exception is wrapped, so construction fails unchecked.
      clsEnoviaConnectorConfig = Class
          .forName("com.dalvaza.codelibrary.connector.enovia.config.EnoviaConnectorConfig");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    // isInstance returns false for null, so a null argument ends here with an
    // IllegalArgumentException whose message begins with "null". Subclasses of the loaded class
    // are accepted.
    if (!clsEnoviaConnectorConfig.isInstance(currentConfig)) {
      throw new IllegalArgumentException(currentConfig + " must be instance of com.dalvaza.codelibrary.connector.enovia.config.EnoviaConnectorConfig");
    } else {
      this.currentConfig = currentConfig;
    }
  }

  /**
   * A non-static inner class, so its constructor can read the outer clsEnoviaConnectorConfig. One
   * instance per wrapper caches the Method handles, so getMethod runs once per wrapper rather than
   * on every read.
   */
  private class EnoviaConnectorConfigImpl {

    /**
     * Handle for a method named getMethods on the target class, not Class.getMethods. Its result
     * is cast to String[].
     */
    private final Method mthgetMethods;

    private final Method mthgetWorkUnitsByPartialCheckpoint;

    private final Method mthgetFcsActionUrlReplaceReplacement;

    private final Method mthgetMaxIndexingMatrixConnections;

    private final Method mthgetSecurityTokensHookProcessor;

    private final Method mthgetUser;

    private final Method mthgetFileMaxSize;

    private final Method mthgetXmlConfigurationFile;

    private final Method mthgetCheckpointDelayInMinutes;

    private final Method mthgetMaxDocsPerType;

    private final Method mthgetProcessDeletedObjects;

    private final Method mthgetFetchAllXMLFields;

    private final Method mthgetFcsActionUrlReplaceRegex;

    private final Method mthgetBOTypeExecutorThreads;

    private final Method mthgetBOTypeChunkExecutorThreads;

    private final Method mthgetLogEachSubmittedBO;

    private final Method mthgetFCSStreamBufferSize;

    private final Method mthgetStreamFCSDownload;

    private final Method mthgetFilterFileWithoutExtension;

    private final Method mthgetFCSTransactionReadOnly;

    private final Method mthgetMaxFCSSizeByDocument;

    private final Method mthgetSkipBOIfBiggerThan;

    private final Method mthgetMaxFCSFilesByDocument;

    private final Method mthgetFCSUseLocalFilesystem;

    private final Method mthgetBOTypeMaxErrors;

    private final Method mthgetLogEachRetrievedBO;

    private final Method mthgetPersistBOErrorsInDirectory;

    private final Method mthgetFCSUseCheckoutPolicy;

    private final Method mthgetTagWithSDCDirectives;

    private final Method mthgetServerTimeZone;

    private final Method mthgetSendEmptyAttributes;

    private final Method mthgetMQLSelectablesForFCS;

    private final Method mthgetPassword;

    private final Method mthgetWebAppURL;

    private final Method mthgetMatrixURL;

    private final Method mthgetBucketSize;

    private final Method mthgetWhere;

    private final Method mthgetIndexFiles;

    private final Method mthgetIndexing;

    private final Method mthgetAdvanced;

    private final Method mthgetConnectivity;

    public EnoviaConnectorConfigImpl() {
      try {
        Class cls = clsEnoviaConnectorConfig;
        // getMethod finds only public methods, including inherited ones, and here only the
        // zero-argument overload. If any one name is absent, the whole helper fails with a
        // RuntimeException wrapping NoSuchMethodException; because instance then stays null, the
        // next getter call retries all the lookups.
        mthgetMethods = cls.getMethod("getMethods");
        mthgetWorkUnitsByPartialCheckpoint = cls
            .getMethod("getWorkUnitsByPartialCheckpoint");
        mthgetFcsActionUrlReplaceReplacement = cls
            .getMethod("getFcsActionUrlReplaceReplacement");
        mthgetMaxIndexingMatrixConnections = cls
            .getMethod("getMaxIndexingMatrixConnections");
        mthgetSecurityTokensHookProcessor = cls
            .getMethod("getSecurityTokensHookProcessor");
        mthgetUser = cls.getMethod("getUser");
        mthgetFileMaxSize = cls.getMethod("getFileMaxSize");
        mthgetXmlConfigurationFile = cls.getMethod("getXmlConfigurationFile");
        mthgetCheckpointDelayInMinutes = cls
            .getMethod("getCheckpointDelayInMinutes");
        mthgetMaxDocsPerType = cls.getMethod("getMaxDocsPerType");
        mthgetProcessDeletedObjects = cls.getMethod("getProcessDeletedObjects");
        mthgetFetchAllXMLFields = cls.getMethod("getFetchAllXMLFields");
        mthgetFcsActionUrlReplaceRegex = cls
            .getMethod("getFcsActionUrlReplaceRegex");
        mthgetBOTypeExecutorThreads = cls.getMethod("getBOTypeExecutorThreads");
        mthgetBOTypeChunkExecutorThreads = cls
            .getMethod("getBOTypeChunkExecutorThreads");
        mthgetLogEachSubmittedBO = cls.getMethod("getLogEachSubmittedBO");
        mthgetFCSStreamBufferSize = cls.getMethod("getFCSStreamBufferSize");
        mthgetStreamFCSDownload = cls.getMethod("getStreamFCSDownload");
        mthgetFilterFileWithoutExtension = cls
            .getMethod("getFilterFileWithoutExtension");
        mthgetFCSTransactionReadOnly = cls.getMethod("getFCSTransactionReadOnly");
        mthgetMaxFCSSizeByDocument = cls.getMethod("getMaxFCSSizeByDocument");
        mthgetSkipBOIfBiggerThan = cls.getMethod("getSkipBOIfBiggerThan");
        mthgetMaxFCSFilesByDocument = cls.getMethod("getMaxFCSFilesByDocument");
        mthgetFCSUseLocalFilesystem = cls.getMethod("getFCSUseLocalFilesystem");
        mthgetBOTypeMaxErrors = cls.getMethod("getBOTypeMaxErrors");
        mthgetLogEachRetrievedBO = cls.getMethod("getLogEachRetrievedBO");
        mthgetPersistBOErrorsInDirectory = cls
            .getMethod("getPersistBOErrorsInDirectory");
        mthgetFCSUseCheckoutPolicy = cls.getMethod("getFCSUseCheckoutPolicy");
        mthgetTagWithSDCDirectives = cls.getMethod("getTagWithSDCDirectives");
        mthgetServerTimeZone = cls.getMethod("getServerTimeZone");
        mthgetSendEmptyAttributes = cls.getMethod("getSendEmptyAttributes");
        mthgetMQLSelectablesForFCS = cls.getMethod("getMQLSelectablesForFCS");
        mthgetPassword = cls.getMethod("getPassword");
        mthgetWebAppURL = cls.getMethod("getWebAppURL");
        mthgetMatrixURL = cls.getMethod("getMatrixURL");
        mthgetBucketSize = cls.getMethod("getBucketSize");
        mthgetWhere = cls.getMethod("getWhere");
        mthgetIndexFiles = cls.getMethod("getIndexFiles");
        // These three return nested section objects and are kept as Object; the outer getters wrap
        // each one in its section type.
        mthgetIndexing = cls.getMethod("getIndexing");
        mthgetAdvanced = cls.getMethod("getAdvanced");
        mthgetConnectivity = cls.getMethod("getConnectivity");
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Every accessor follows this pattern: invoke with no arguments on theInstance, cast to the
     * declared type, and wrap any failure. A null return passes through the cast unchanged. A
     * value of another type throws ClassCastException, which the same catch wraps. An exception
     * thrown by the target getter arrives as InvocationTargetException inside the
     * RuntimeException.
     */
    public String[] getMethods(Object theInstance) {
      try {
        return ((String[]) mthgetMethods.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public Integer getWorkUnitsByPartialCheckpoint(Object theInstance) {
      try {
        // Example: if the target returns a primitive int 50, invoke boxes it to Integer 50, so the
        // cast succeeds and 50 is returned.
        return ((Integer) mthgetWorkUnitsByPartialCheckpoint.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public String getFcsActionUrlReplaceReplacement(Object theInstance) {
      try {
        return ((String) mthgetFcsActionUrlReplaceReplacement.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public Integer getMaxIndexingMatrixConnections(Object theInstance) {
      try {
        return ((Integer) mthgetMaxIndexingMatrixConnections.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public String getSecurityTokensHookProcessor(Object theInstance) {
      try {
        return ((String) mthgetSecurityTokensHookProcessor.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public String getUser(Object theInstance) {
      try {
        return ((String) mthgetUser.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * A primitive short return is boxed to Short by invoke, so the cast holds. A target getter
     * returning int would box to Integer and fail this cast.
     */
    public Short getFileMaxSize(Object theInstance) {
      try {
        return ((Short) mthgetFileMaxSize.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public String getXmlConfigurationFile(Object theInstance) {
      try {
        return ((String) mthgetXmlConfigurationFile.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public Integer getCheckpointDelayInMinutes(Object theInstance) {
      try {
        return ((Integer) mthgetCheckpointDelayInMinutes.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public Integer getMaxDocsPerType(Object theInstance) {
      try {
        return ((Integer) mthgetMaxDocsPerType.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public Boolean getProcessDeletedObjects(Object theInstance) {
      try {
        return ((Boolean) mthgetProcessDeletedObjects.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public Boolean getFetchAllXMLFields(Object theInstance) {
      try {
        return ((Boolean) mthgetFetchAllXMLFields.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public String getFcsActionUrlReplaceRegex(Object theInstance) {
      try {
        return ((String) mthgetFcsActionUrlReplaceRegex.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public Integer getBOTypeExecutorThreads(Object theInstance) {
      try {
        return ((Integer) mthgetBOTypeExecutorThreads.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Returned as String; no parsing into a number happens in this wrapper.
     */
    public String getBOTypeChunkExecutorThreads(Object theInstance) {
      try {
        return ((String) mthgetBOTypeChunkExecutorThreads.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public Boolean getLogEachSubmittedBO(Object theInstance) {
      try {
        return ((Boolean) mthgetLogEachSubmittedBO.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public Integer getFCSStreamBufferSize(Object theInstance) {
      try {
        return ((Integer) mthgetFCSStreamBufferSize.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public Boolean getStreamFCSDownload(Object theInstance) {
      try {
        return ((Boolean) mthgetStreamFCSDownload.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public Boolean getFilterFileWithoutExtension(Object theInstance) {
      try {
        return ((Boolean) mthgetFilterFileWithoutExtension.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public Boolean getFCSTransactionReadOnly(Object theInstance) {
      try {
        return ((Boolean) mthgetFCSTransactionReadOnly.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public Long getMaxFCSSizeByDocument(Object theInstance) {
      try {
        return ((Long) mthgetMaxFCSSizeByDocument.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public Long getSkipBOIfBiggerThan(Object theInstance) {
      try {
        return ((Long) mthgetSkipBOIfBiggerThan.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Kept as Long, so values beyond the int range come through intact.
     */
    public Long getMaxFCSFilesByDocument(Object theInstance) {
      try {
        return ((Long) mthgetMaxFCSFilesByDocument.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public Boolean getFCSUseLocalFilesystem(Object theInstance) {
      try {
        return ((Boolean) mthgetFCSUseLocalFilesystem.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public Long getBOTypeMaxErrors(Object theInstance) {
      try {
        return ((Long) mthgetBOTypeMaxErrors.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public Boolean getLogEachRetrievedBO(Object theInstance) {
      try {
        return ((Boolean) mthgetLogEachRetrievedBO.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public String getPersistBOErrorsInDirectory(Object theInstance) {
      try {
        return ((String) mthgetPersistBOErrorsInDirectory.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public Boolean getFCSUseCheckoutPolicy(Object theInstance) {
      try {
        return ((Boolean) mthgetFCSUseCheckoutPolicy.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public Boolean getTagWithSDCDirectives(Object theInstance) {
      try {
        return ((Boolean) mthgetTagWithSDCDirectives.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public String getServerTimeZone(Object theInstance) {
      try {
        return ((String) mthgetServerTimeZone.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public Boolean getSendEmptyAttributes(Object theInstance) {
      try {
        return ((Boolean) mthgetSendEmptyAttributes.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * The raw Set type carries no element type, so nothing here checks what the set contains.
     */
    public Set getMQLSelectablesForFCS(Object theInstance) {
      try {
        return ((Set) mthgetMQLSelectablesForFCS.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public String getPassword(Object theInstance) {
      try {
        return ((String) mthgetPassword.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public String getWebAppURL(Object theInstance) {
      try {
        return ((String) mthgetWebAppURL.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public String getMatrixURL(Object theInstance) {
      try {
        return ((String) mthgetMatrixURL.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public Short getBucketSize(Object theInstance) {
      try {
        return ((Short) mthgetBucketSize.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public String getWhere(Object theInstance) {
      try {
        return ((String) mthgetWhere.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public Boolean getIndexFiles(Object theInstance) {
      try {
        return ((Boolean) mthgetIndexFiles.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Returned uncast. The outer getIndexing passes this object straight to the section
     * constructor.
     */
    public Object getIndexing(Object theInstance) {
      try {
        return (mthgetIndexing.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public Object getAdvanced(Object theInstance) {
      try {
        return (mthgetAdvanced.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public Object getConnectivity(Object theInstance) {
      try {
        return (mthgetConnectivity.invoke(theInstance));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Null until the first getter runs. It stays null if the helper constructor throws, so a later
   * call tries again.
   */
  private EnoviaConnectorConfigImpl instance = null;

  /**
   * Every call takes the lock, even after instance is set, so each read of a plain setting costs
   * one lock acquire and release.
   */
  private EnoviaConnectorConfigImpl getInstance() {
    lock.lock();
    try {
      if (instance == null) {
        instance = new EnoviaConnectorConfigImpl();
      }
      return instance;
    } finally {
      lock.unlock();
    }
  }

  /**
   * @return EnoviaConnectorIndexingConfig
   */
  public EnoviaConnectorIndexingConfig getIndexing() {
    lock.lock();
    try {
      // The section is built once per wrapper and the same object is returned afterwards. If the
      // target's getIndexing would later return a different object, this wrapper does not see it.
      if (oEnoviaConnectorIndexingConfig == null) {
        // The reflective call and the section construction both run under the lock, so concurrent
        // first calls create only one section object.
        oEnoviaConnectorIndexingConfig = new EnoviaConnectorIndexingConfig(
            getInstance().getIndexing(currentConfig));
      }
      return oEnoviaConnectorIndexingConfig;
    } finally {
      lock.unlock();
    }
  }

  /**
   * @return EnoviaConnectorAdvancedConfig
   */
  public EnoviaConnectorAdvancedConfig getAdvanced() {
    lock.lock();
    try {
      if (oEnoviaConnectorAdvancedConfig == null) {
        // Same once-only pattern as getIndexing, sharing the same lock, so the three sections are
        // never built at the same time.
        oEnoviaConnectorAdvancedConfig = new EnoviaConnectorAdvancedConfig(
            getInstance().getAdvanced(currentConfig));
      }
      return oEnoviaConnectorAdvancedConfig;
    } finally {
      lock.unlock();
    }
  }

  /**
   * @return EnoviaConnectorConnectivityConfig
   */
  public EnoviaConnectorConnectivityConfig getConnectivity() {
    lock.lock();
    try {
      if (oEnoviaConnectorConnectivityConfig == null) {
        // The nested static section class below checks the returned object's class by name. If the
        // target's getConnectivity returns null or an object of another class, this call throws
        // IllegalArgumentException and the field stays null.
        oEnoviaConnectorConnectivityConfig = new EnoviaConnectorConnectivityConfig(
            getInstance().getConnectivity(currentConfig));
      }
      return oEnoviaConnectorConnectivityConfig;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Unlike the sections, plain getters are not cached: each call re-invokes the target method and
   * so returns the target's current value.
   */
  public String[] getMethods() {
    return getInstance().getMethods(currentConfig);
  }

  /**
   * Number of BOs for fixing partial checkpoints
   */
  public Integer getWorkUnitsByPartialCheckpoint() {
    // Shared path for all plain getters: getInstance returns the cached helper, which calls the
    // same-named method on currentConfig and casts the result. A null setting comes back as null,
    // so unboxing it to int would throw NullPointerException.
    return getInstance().getWorkUnitsByPartialCheckpoint(currentConfig);
  }

  /**
   * Replacement in case of non-empty capture
   */
  public String getFcsActionUrlReplaceReplacement() {
    return getInstance().getFcsActionUrlReplaceReplacement(currentConfig);
  }

  /**
   * Number of Matrix connections to serve all the type of indexing Work Units
   * in Parallel
   */
  public Integer getMaxIndexingMatrixConnections() {
    return getInstance().getMaxIndexingMatrixConnections(currentConfig);
  }

  public String getSecurityTokensHookProcessor() {
    return getInstance().getSecurityTokensHookProcessor(currentConfig);
  }

  public String getUser() {
    return getInstance().getUser(currentConfig);
  }

  /**
   * File Maximum size of file supported for indexing
   */
  public Short getFileMaxSize() {
    // Returned as Short, so the representable range is -32768 to 32767.
    return getInstance().getFileMaxSize(currentConfig);
  }

  public String getXmlConfigurationFile() {
    return getInstance().getXmlConfigurationFile(currentConfig);
  }

  /**
   * All BOs that have been modified less than this time before the latest known
   * checkpoint won't be skipped by the connector.
   */
  public Integer getCheckpointDelayInMinutes() {
    return getInstance().getCheckpointDelayInMinutes(currentConfig);
  }

  /**
   * Enovia objects returned per type.
   */
  public Integer getMaxDocsPerType() {
    return getInstance().getMaxDocsPerType(currentConfig);
  }

  /**
   * Flag to enables/disables handling of BO deletion.
   */
  public Boolean getProcessDeletedObjects() {
    return getInstance().getProcessDeletedObjects(currentConfig);
  }

  /**
   * Flag to enables/disables fetching of all the XML metadata.
   */
  public Boolean getFetchAllXMLFields() {
    return getInstance().getFetchAllXMLFields(currentConfig);
  }

  /**
   * Regular Expression applied to the Action URL.
   */
  public String getFcsActionUrlReplaceRegex() {
    return getInstance().getFcsActionUrlReplaceRegex(currentConfig);
  }

  /**
   * Number of Bos Type to execute in Parallel for fetching.
   */
  public Integer getBOTypeExecutorThreads() {
    return getInstance().getBOTypeExecutorThreads(currentConfig);
  }

  /**
   * Max number of thread 'Work Unit' for fetching the content of the Bos
   */
  public String getBOTypeChunkExecutorThreads() {
    return getInstance().getBOTypeChunkExecutorThreads(currentConfig);
  }

  /**
   * Log each submited BO for Work Unit.
   */
  public Boolean getLogEachSubmittedBO() {
    return getInstance().getLogEachSubmittedBO(currentConfig);
  }

  /**
   * Stream Transfer Mode Buffer Size
   */
  public Integer getFCSStreamBufferSize() {
    return getInstance().getFCSStreamBufferSize(currentConfig);
  }

  /**
   * Use Streaming Transfer Mode.
   */
  public Boolean getStreamFCSDownload() {
    return getInstance().getStreamFCSDownload(currentConfig);
  }

  /**
   * To avoid indexing directories and files without extension (e.g.
   * D:/Temp/Dalvaza/3DSpace).
   */
  public Boolean getFilterFileWithoutExtension() {
    return getInstance().getFilterFileWithoutExtension(currentConfig);
  }

  /**
   * Flag to enables the Read Only for the FCS Transaction Mechanism.
   */
  public Boolean getFCSTransactionReadOnly() {
    return getInstance().getFCSTransactionReadOnly(currentConfig);
  }

  /**
   * This property enables the possibility to limiting the size of the Document
   * that will be sent for indexing.
   */
  public Long getMaxFCSSizeByDocument() {
    return getInstance().getMaxFCSSizeByDocument(currentConfig);
  }

  /**
   * This property enables to skip entire BO if its Size is bigger than the
   * configured value.
   */
  public Long getSkipBOIfBiggerThan() {
    return getInstance().getSkipBOIfBiggerThan(currentConfig);
  }

  /**
   * Maximum number of FCS files per Document.
   */
  public Long getMaxFCSFilesByDocument() {
    return getInstance().getMaxFCSFilesByDocument(currentConfig);
  }

  /**
   * This property enables connector to use a local filesystem by-passing the
   * Enovia.
   */
  public Boolean getFCSUseLocalFilesystem() {
    return getInstance().getFCSUseLocalFilesystem(currentConfig);
  }

  /**
   * If max BO.Type errors is reached the source is stopped.
   */
  public Long getBOTypeMaxErrors() {
    // Long result; a null from the target comes back as null rather than zero.
    return getInstance().getBOTypeMaxErrors(currentConfig);
  }

  /**
   * Log each retrieved BO For Work Unit.
   */
  public Boolean getLogEachRetrievedBO() {
    return getInstance().getLogEachRetrievedBO(currentConfig);
  }

  /**
   * Save stack traces of BO fetch errors in this directory.
   */
  public String getPersistBOErrorsInDirectory() {
    return getInstance().getPersistBOErrorsInDirectory(currentConfig);
  }

  /**
   * Matrix Transaction Management option.
   */
  public Boolean getFCSUseCheckoutPolicy() {
    return getInstance().getFCSUseCheckoutPolicy(currentConfig);
  }

  /**
   * Tag documents with SDC directives.
   */
  public Boolean getTagWithSDCDirectives() {
    return getInstance().getTagWithSDCDirectives(currentConfig);
  }

  /**
   * Please set here your Matrix Server Timezone.
   */
  public String getServerTimeZone() {
    // The raw String from the target; no time-zone parsing or validation happens here.
    return getInstance().getServerTimeZone(currentConfig);
  }

  /**
   * Send Empty Attributes for incremental reindexing, they could have been
   * removed.
   */
  public Boolean getSendEmptyAttributes() {
    return getInstance().getSendEmptyAttributes(currentConfig);
  }

  /**
   * Additional MQL selectables for FCS.
   */
  public Set getMQLSelectablesForFCS() {
    return getInstance().getMQLSelectablesForFCS(currentConfig);
  }

  public String getPassword() {
    // Passed through exactly as the target returns it; no masking happens in this wrapper.
    return getInstance().getPassword(currentConfig);
  }

  public String getWebAppURL() {
    return getInstance().getWebAppURL(currentConfig);
  }

  public String getMatrixURL() {
    return getInstance().getMatrixURL(currentConfig);
  }

  public Short getBucketSize() {
    // Short result, cast the same way as getFileMaxSize.
    return getInstance().getBucketSize(currentConfig);
  }

  public String getWhere() {
    return getInstance().getWhere(currentConfig);
  }

  public Boolean getIndexFiles() {
    return getInstance().getIndexFiles(currentConfig);
  }

  /* Begin EnoviaConnectorConfig.connectivity */

  public static class EnoviaConnectorConnectivityConfig {

    /**
     * Inner to the static section class, so it reads that section instance's
     * clsEnoviaConnectorConnectivityConfig. It resolves six getters in the same way as the outer
     * helper.
     */
    private class EnoviaConnectorConnectivityConfigImpl {

      private final Method mthgetMethods;

      private final Method mthgetUser;

      private final Method mthgetXmlConfigurationFile;

      private final Method mthgetUseLocalContext;

      private final Method mthgetPassword;

      private final Method mthgetWebAppURL;

      public EnoviaConnectorConnectivityConfigImpl() {
        try {
          Class cls = clsEnoviaConnectorConnectivityConfig;
          // All six lookups must succeed. A missing name such as getUseLocalContext fails the
          // whole helper and leaves instance null, so the next getter retries.
          mthgetMethods = cls.getMethod("getMethods");
          mthgetUser = cls.getMethod("getUser");
          mthgetXmlConfigurationFile = cls.getMethod("getXmlConfigurationFile");
          mthgetUseLocalContext = cls.getMethod("getUseLocalContext");
          mthgetPassword = cls.getMethod("getPassword");
          mthgetWebAppURL = cls.getMethod("getWebAppURL");
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }

      public String[] getMethods(Object theInstance) {
        try {
          return ((String[]) mthgetMethods.invoke(theInstance));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }

      public String getUser(Object theInstance) {
        try {
          return ((String) mthgetUser.invoke(theInstance));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }

      public String getXmlConfigurationFile(Object theInstance) {
        try {
          return ((String) mthgetXmlConfigurationFile.invoke(theInstance));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }

      /**
       * A primitive boolean returned by the target is boxed to Boolean by invoke, so this cast
       * holds.
       */
      public Boolean getUseLocalContext(Object theInstance) {
        try {
          return ((Boolean) mthgetUseLocalContext.invoke(theInstance));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }

      public String getPassword(Object theInstance) {
        try {
          return ((String) mthgetPassword.invoke(theInstance));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }

      public String getWebAppURL(Object theInstance) {
        try {
          return ((String) mthgetWebAppURL.invoke(theInstance));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    }

    /**
     * Separate from the outer wrapper's lock; it guards only the creation of this section's
     * helper.
     */
    private final Lock lock = new ReentrantLock();

    private final Object currentConfig;

    private final Class<?> clsEnoviaConnectorConnectivityConfig;

    /**
     * Created on the first getter call, not in the constructor. A section can therefore be built
     * even when its getters cannot be resolved, and the failure appears on the first read.
     */
    private EnoviaConnectorConnectivityConfigImpl instance = null;

    private EnoviaConnectorConnectivityConfigImpl getInstance() {
      lock.lock();
      try {
        if (instance == null) {
          instance = new EnoviaConnectorConnectivityConfigImpl();
        }
        return instance;
      } finally {
        lock.unlock();
      }
    }

    /**
     * Called by the outer getConnectivity with the object that the target's getConnectivity
     * returned. The same name-based class check applies, so a null section is rejected with
     * IllegalArgumentException.
     */
    public EnoviaConnectorConnectivityConfig(Object currentConfig) {
      try {
        clsEnoviaConnectorConnectivityConfig = Class
            .forName("com.dalvaza.codelibrary.connector.enovia.config.EnoviaConnectorConnectivityConfig");
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      if (!clsEnoviaConnectorConnectivityConfig.isInstance(currentConfig)) {
        throw new IllegalArgumentException(currentConfig + " must be instance of com.dalvaza.codelibrary.connector.enovia.config.EnoviaConnectorConnectivityConfig");
      } else {
        this.currentConfig = currentConfig;
      }
    }

    /**
     * Each call goes through the reflective helper and is not cached, so it reflects the target
     * section's current value.
     */
    public String[] getMethods() {
      return getInstance().getMethods(currentConfig);
    }

    public String getUser() {
      return getInstance().getUser(currentConfig);
    }

    public String getXmlConfigurationFile() {
      return getInstance().getXmlConfigurationFile(currentConfig);
    }

    public Boolean getUseLocalContext() {
      return getInstance().getUseLocalContext(currentConfig);
    }

    /**
     * Returned as the target gives it; no copy or masking happens here.
     */
    public String getPassword() {
      return getInstance().getPassword(currentConfig);
    }

    public String getWebAppURL() {
      return getInstance().getWebAppURL(currentConfig);
    }
  }

}
