/*
 * Adapts an FCS sub-config object whose class is loaded by name, reading its twelve no-arg getters
 * by reflection; the main config adapter's getFCS builds one of these. The constructor rejects
 * null or an object of the wrong type. The first getter call builds a resolver under a
 * ReentrantLock, and each later call invokes the wrapped getter again with no value caching.
 * Lookup, invocation and cast failures come back as a RuntimeException wrapping the cause.
 */
package com.dalvaza.enovia.commons.config;

import java.lang.reflect.Method;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Wraps a com.dalvaza.codelibrary.connector.enovia.config.EnoviaConnectorAdvancedFCSConfig
 * instance and reads its values through reflection.
 */
public class EnoviaConnectorAdvancedFCSConfig
{	
	/**
	 * Set only after the type check, so it is always non-null and of the loaded class.
	 */
	private final Object currentConfig;
	
	/**
	 * Created lazily on the first getter call; each adapter resolves its own Method objects.
	 */
	private EnoviaConnectorAdvancedFCSConfigImpl instance = null;
	private EnoviaConnectorAdvancedFCSConfigImpl getInstance() {
		lock.lock();
		try {
			if(instance == null) {
				instance = new EnoviaConnectorAdvancedFCSConfigImpl();
			}
			return instance;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Initialized before the constructor body runs, so getInstance can always lock it.
	 */
	private final Lock lock = new ReentrantLock();

	private final Class<?> clsEnoviaConnectorAdvancedFCSConfig;
	public EnoviaConnectorAdvancedFCSConfig(final Object currentConfig)
	{
		try
		{
			// Every adapter repeats this Class.forName lookup at construction; a failure is
			// rethrown unchecked.
			clsEnoviaConnectorAdvancedFCSConfig = Class.forName("com.dalvaza.codelibrary.connector.enovia.config.EnoviaConnectorAdvancedFCSConfig");
		}
		catch (Exception e)
		{
            throw new RuntimeException(e);
		}
		
		// When reached from the main adapter's getFCS, a null sub-config fails here with "null
		// must be instance…".
		if(!clsEnoviaConnectorAdvancedFCSConfig.isInstance(currentConfig)) {
			throw new IllegalArgumentException(currentConfig + " must be instance of com.dalvaza.codelibrary.connector.enovia.config.EnoviaConnectorAdvancedFCSConfig");
		}
		this.currentConfig = currentConfig;
	}
	
	/** Resolves the wrapped class's getters once and invokes them on a given object. */
	private class EnoviaConnectorAdvancedFCSConfigImpl {	
		
		/**
		 * Resolved with getMethod, so each getter must be public and take no parameters, and it
		 * may be inherited.
		 */
		private final Method getMethodsMethod;
		private final Method getFcsActionUrlReplaceReplacementMethod;
		private final Method getFileMaxSizeMethod;
		private final Method getFcsActionUrlReplaceRegexMethod;
		private final Method getFCSStreamBufferSizeMethod;
		private final Method getStreamFCSDownloadMethod;
		private final Method getFilterFileWithoutExtensionMethod;
		private final Method getFCSTransactionReadOnlyMethod;
		private final Method getMaxFCSSizeByDocumentMethod;
		private final Method getMaxFCSFilesByDocumentMethod;
		private final Method getFCSUseLocalFilesystemMethod;
		private final Method getFCSUseCheckoutPolicyMethod;
		
		
		public EnoviaConnectorAdvancedFCSConfigImpl()
		{
			try
			{
				Class<?> clazz = EnoviaConnectorAdvancedFCSConfig.this.clsEnoviaConnectorAdvancedFCSConfig;
				
				this.getMethodsMethod = clazz.getMethod("getMethods");		
				this.getFcsActionUrlReplaceReplacementMethod = clazz.getMethod("getFcsActionUrlReplaceReplacement");		
				this.getFileMaxSizeMethod = clazz.getMethod("getFileMaxSize");		
				this.getFcsActionUrlReplaceRegexMethod = clazz.getMethod("getFcsActionUrlReplaceRegex");		
				this.getFCSStreamBufferSizeMethod = clazz.getMethod("getFCSStreamBufferSize"); 		
				this.getStreamFCSDownloadMethod = clazz.getMethod("getStreamFCSDownload");			
				this.getFilterFileWithoutExtensionMethod = clazz.getMethod("getFilterFileWithoutExtension");			
				this.getFCSTransactionReadOnlyMethod = clazz.getMethod("getFCSTransactionReadOnly");		
				this.getMaxFCSSizeByDocumentMethod = clazz.getMethod("getMaxFCSSizeByDocument");		
				this.getMaxFCSFilesByDocumentMethod = clazz.getMethod("getMaxFCSFilesByDocument");		
				this.getFCSUseLocalFilesystemMethod = clazz.getMethod("getFCSUseLocalFilesystem");		
				this.getFCSUseCheckoutPolicyMethod = clazz.getMethod("getFCSUseCheckoutPolicy");		
			}
			catch (Exception e)
			{
	            // If any name is missing, the resolver is discarded, instance stays null, and
	            // every later getter call repeats the lookups and throws again.
	            throw new RuntimeException(e);
			}	
		}
		
		public String[] getMethods(final Object currentConfig)
		{
			try
			{
				// An InvocationTargetException from the target is wrapped in a RuntimeException,
				// so the original error is two causes down.
				return (String[]) getMethodsMethod.invoke(currentConfig);
			}
			catch (Exception e)
			{
	            throw new RuntimeException(e);
			}
		}
		
		public String getFcsActionUrlReplaceReplacement(final Object currentConfig)
		{
			try
			{
				return (String) getFcsActionUrlReplaceReplacementMethod.invoke(currentConfig);
			}
			catch (Exception e)
			{
	            throw new RuntimeException(e);
			}
		}
		
		/**
		 * The cast must match the wrapped getter's boxed return type: a long result boxes to Long,
		 * but any other type throws ClassCastException, which is also wrapped.
		 */
		public Long getFileMaxSize(final Object currentConfig)
		{
			try
			{
				return (Long) getFileMaxSizeMethod.invoke(currentConfig);
			}
			catch (Exception e)
			{
	            throw new RuntimeException(e);
			}
		}
		
		public String getFcsActionUrlReplaceRegex(final Object currentConfig)
		{
			try
			{
				return (String) getFcsActionUrlReplaceRegexMethod.invoke(currentConfig);
			}
			catch (Exception e)
			{
	            throw new RuntimeException(e);
			}
		}
		
		/**
		 * invoke boxes an int result to Integer, so a primitive int or an Integer getter both pass
		 * this cast.
		 */
		public Integer getFCSStreamBufferSize(final Object currentConfig)
		{
			try
			{
				return (Integer)  getFCSStreamBufferSizeMethod.invoke(currentConfig);
			}
			catch (Exception e)
			{
	            throw new RuntimeException(e);
			}
		}
		
		public Boolean getStreamFCSDownload(final Object currentConfig)
		{
			try
			{
				return (Boolean)  getStreamFCSDownloadMethod.invoke(currentConfig);
			}
			catch (Exception e)
			{
	            throw new RuntimeException(e);
			}
		}
		
		public Boolean getFilterFileWithoutExtension(final Object currentConfig)
		{
			try
			{
				return (Boolean) getFilterFileWithoutExtensionMethod.invoke(currentConfig);
			}
			catch (Exception e)
			{
	            throw new RuntimeException(e);
			}
		}
		
		public Boolean getFCSTransactionReadOnly(final Object currentConfig)
		{
			try
			{
				return (Boolean) getFCSTransactionReadOnlyMethod.invoke(currentConfig);
			}
			catch (Exception e)
			{
	            throw new RuntimeException(e);
			}
		}
		
		/**
		 * Read as Integer, while the count getter below is read as Long; each cast must agree with
		 * its own wrapped getter's type.
		 */
		public Integer getMaxFCSSizeByDocument(final Object currentConfig)
		{
			try
			{
				return (Integer) getMaxFCSSizeByDocumentMethod.invoke(currentConfig);
			}
			catch (Exception e)
			{
	            throw new RuntimeException(e);
			}
		}
		
		/**
		 * A null from the wrapped getter passes the cast and is returned as null.
		 */
		public Long getMaxFCSFilesByDocument(final Object currentConfig)
		{
			try
			{
				return (Long) getMaxFCSFilesByDocumentMethod.invoke(currentConfig);
			}
			catch (Exception e)
			{
	            throw new RuntimeException(e);
			}
		}
		
		public Boolean getFCSUseLocalFilesystem(final Object currentConfig)
		{
			try
			{
				return (Boolean) getFCSUseLocalFilesystemMethod.invoke(currentConfig);
			}
			catch (Exception e)
			{
	            throw new RuntimeException(e);
			}
		}
		
		public Boolean getFCSUseCheckoutPolicy(final Object currentConfig)
		{
			try
			{
				return (Boolean) getFCSUseCheckoutPolicyMethod.invoke(currentConfig);
			}
			catch (Exception e)
			{
	            throw new RuntimeException(e);
			}
		}
	}

	/**
	 * No value is cached here: each call invokes the wrapped getter again, so current values on
	 * the wrapped object are always seen.
	 */
	public String[] getMethods()
	{
		return getInstance().getMethods(currentConfig);
	}

	public String getFcsActionUrlReplaceReplacement()
	{
		return getInstance().getFcsActionUrlReplaceReplacement(currentConfig);
	}

	public Long getFileMaxSize()
	{
		return getInstance().getFileMaxSize(currentConfig);
	}

	public String getFcsActionUrlReplaceRegex()
	{
		return getInstance().getFcsActionUrlReplaceRegex(currentConfig);
	}

	/**
	 * May return null, so callers unboxing it to size a buffer must check first.
	 */
	public Integer getFCSStreamBufferSize()
	{
		return getInstance().getFCSStreamBufferSize(currentConfig);
	}

	public Boolean getStreamFCSDownload()
	{
		return getInstance().getStreamFCSDownload(currentConfig);
	}

	public Boolean getFilterFileWithoutExtension()
	{
		return getInstance().getFilterFileWithoutExtension(currentConfig);
	}

	public Boolean getFCSTransactionReadOnly()
	{
		return getInstance().getFCSTransactionReadOnly(currentConfig);
	}

	public Integer getMaxFCSSizeByDocument()
	{
		return getInstance().getMaxFCSSizeByDocument(currentConfig);
	}

	public Long getMaxFCSFilesByDocument()
	{
		return getInstance().getMaxFCSFilesByDocument(currentConfig);
	}

	public Boolean getFCSUseLocalFilesystem()
	{
		return getInstance().getFCSUseLocalFilesystem(currentConfig);
	}

	/**
	 * Like every getter here, failures surface as RuntimeException rather than a checked
	 * exception.
	 */
	public Boolean getFCSUseCheckoutPolicy()
	{
		return getInstance().getFCSUseCheckoutPolicy(currentConfig);
	}
}
