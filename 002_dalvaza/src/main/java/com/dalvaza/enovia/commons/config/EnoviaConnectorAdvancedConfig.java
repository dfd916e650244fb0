/*
 * Adapts a config object whose class is loaded by name, reading each of its settings through
 * reflection. The constructor checks the object's type. The first getter call then builds one
 * inner resolver that looks up all the no-arg getters, and later calls reuse it. Scalar getters
 * call the wrapped method again on every read. The five nested getters wrap the returned
 * sub-object in another adapter and cache it. One ReentrantLock guards the resolver and these
 * caches, and any lookup, invocation or cast failure reaches the caller as a RuntimeException
 * wrapping the cause.
 */
package com.dalvaza.enovia.commons.config;

import java.lang.reflect.Method;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Wraps a com.dalvaza.codelibrary.connector.enovia.config.EnoviaConnectorAdvancedConfig
 * instance and reads its values through reflection.
 */
public class EnoviaConnectorAdvancedConfig
{	
	/**
	 * Caches for the nested adapters, each null until its getter first builds one; if that build
	 * throws, the field stays null and the next call tries again.
	 */
	private DocumentURI oDocumentURI = null;
	private EnoviaConnectorAdvancedFCSConfig oEnoviaConnectorAdvancedFCSConfig = null;
	private EnoviaConnectorAdvancedSizingConfig oEnoviaConnectorAdvancedSizingConfig = null;
	private EnoviaConnectorAdvancedSDCConfig oEnoviaConnectorAdvancedSDCConfig = null;
	private EnoviaConnectorAdvancedCheckConnectivity oEnoviaConnectorAdvancedCheckConnectivity = null;
	
	/**
	 * Set only after the isInstance check passes, so it is always a non-null instance of the
	 * loaded class.
	 */
	private final Object currentConfig;
	
	/**
	 * Built on first use rather than in the constructor, so a missing getter name surfaces on the
	 * first getter call, not at construction; each adapter has its own resolver and repeats the
	 * lookups.
	 */
	private EnoviaConnectorAdvancedConfigImpl instance = null;
	private EnoviaConnectorAdvancedConfigImpl getInstance() {
		// Holding the lock means two threads making a first call together still create only one
		// resolver.
		lock.lock();
		try {
			if(instance == null) {
				instance = new EnoviaConnectorAdvancedConfigImpl();
			}
			return instance;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Field initializers run before the constructor body, so the lock exists before any method can
	 * use it, even though it is declared after getInstance.
	 */
	private final Lock lock = new ReentrantLock();

	/**
	 * Read by the inner resolver to look up getters; final and assigned in the constructor, so it
	 * is fixed for the adapter's life.
	 */
	private final Class<?> clsEnoviaConnectorAdvancedConfig;
	public EnoviaConnectorAdvancedConfig(final Object currentConfig)
	{
		try
		{
			// Class.forName resolves the name through the caller's class loader; a
			// ClassNotFoundException or linkage error is rethrown unchecked.
			clsEnoviaConnectorAdvancedConfig = Class.forName("com.dalvaza.codelibrary.connector.enovia.config.EnoviaConnectorAdvancedConfig");
		}
		catch (Exception e)
		{
            throw new RuntimeException(e);
		}
		
		// isInstance is false for null, so a null argument is rejected here too, with a message
		// that starts with "null".
		if(!clsEnoviaConnectorAdvancedConfig.isInstance(currentConfig)) {
			throw new IllegalArgumentException(currentConfig + " must be instance of com.dalvaza.codelibrary.connector.enovia.config.EnoviaConnectorAdvancedConfig");
		}
		this.currentConfig = currentConfig;
	}
	
	/** Resolves the wrapped class's getters once and invokes them on a given object. */
	private class EnoviaConnectorAdvancedConfigImpl {	
		
		/**
		 * Each Method comes from getMethod, so it must be public and take no parameters, and it
		 * may be inherited.
		 */
		private final Method getMethodsMethod;
		private final Method getSecurityTokensHookProcessorMethod;
		private final Method getDisableSelectableIntrospectionMethod;
		private final Method getProcessDeletedObjectsMethod;
		private final Method getFetchAllXMLFieldsMethod;
		private final Method getLogEachSubmittedBOMethod;
		private final Method getLogEachRetrievedBOMethod;
		private final Method getServerTimeZoneMethod;
		private final Method getSendEmptyAttributesMethod;
		private final Method getDisableGlobalWhereClauseMethod;
		private final Method getMQLPrintConfigDiagnosisMethod;
		private final Method getImpersonateAtFetchOperationMethod;
		private final Method getWhereMethod;
		private final Method getBOCVDocumentURIKeyMethod;
		private final Method getFCSMethod;
		private final Method getSizingMethod;
		private final Method getSDCMethod;
		private final Method getCheckConnectivityMethod;
		
		public EnoviaConnectorAdvancedConfigImpl()
		{
			try
			{
				// The outer adapter is fully constructed before getInstance can run, so this class
				// field is already set.
				Class<?> clazz = EnoviaConnectorAdvancedConfig.this.clsEnoviaConnectorAdvancedConfig;
				
				this.getMethodsMethod = clazz.getMethod("getMethods");		
				this.getSecurityTokensHookProcessorMethod = clazz.getMethod("getSecurityTokensHookProcessor");		
				this.getDisableSelectableIntrospectionMethod = clazz.getMethod("getDisableSelectableIntrospection");				
				this.getProcessDeletedObjectsMethod = clazz.getMethod("getProcessDeletedObjects");				
				this.getFetchAllXMLFieldsMethod = clazz.getMethod("getFetchAllXMLFields");				
				this.getLogEachSubmittedBOMethod = clazz.getMethod("getLogEachSubmittedBO");				
				this.getLogEachRetrievedBOMethod = clazz.getMethod("getLogEachRetrievedBO");				
				this.getServerTimeZoneMethod = clazz.getMethod("getServerTimeZone");				
				this.getSendEmptyAttributesMethod = clazz.getMethod("getSendEmptyAttributes");		
				this.getDisableGlobalWhereClauseMethod = clazz.getMethod("getDisableGlobalWhereClause");			
				this.getMQLPrintConfigDiagnosisMethod = clazz.getMethod("getMQLPrintConfigDiagnosis");			
				this.getImpersonateAtFetchOperationMethod = clazz.getMethod("getImpersonateAtFetchOperation");			
				this.getWhereMethod = clazz.getMethod("getWhere");		
				this.getBOCVDocumentURIKeyMethod = clazz.getMethod("getBOCVDocumentURIKey");		
				this.getFCSMethod = clazz.getMethod("getFCS");
				this.getSizingMethod = clazz.getMethod("getSizing");
				this.getSDCMethod = clazz.getMethod("getSDC");
				this.getCheckConnectivityMethod = clazz.getMethod("getCheckConnectivity");
			}
			catch (Exception e)
			{
	            // If any of the eighteen names is not found, the resolver is not kept; instance
	            // stays null and every later getter call repeats the lookup and fails again.
	            throw new RuntimeException(e);
			}	
		}
		
		/**
		 * The array from the wrapped getter is returned as is; this code makes no copy.
		 */
		public String[] getMethods(final Object currentConfig)
		{
			try
			{
				// Target exceptions arrive as InvocationTargetException, and a result that is not
				// a String[] fails the cast. Both are wrapped again, so the original error is the
				// cause of the cause.
				return (String[]) getMethodsMethod.invoke(currentConfig);
			}
			catch (Exception e)
			{
	            throw new RuntimeException(e);
			}
		}
		
		public String getSecurityTokensHookProcessor(final Object currentConfig)
		{
			try
			{
				return (String) getSecurityTokensHookProcessorMethod.invoke(currentConfig);
			}
			catch (Exception e)
			{
	            throw new RuntimeException(e);
			}
		}
		
		public Boolean getDisableSelectableIntrospection(final Object currentConfig)
		{
			try
			{
				// invoke boxes a primitive boolean result, so this cast works whether the wrapped
				// getter returns boolean or Boolean; a null result comes back as null.
				return (Boolean) getDisableSelectableIntrospectionMethod.invoke(currentConfig);
			}
			catch (Exception e)
			{
	            throw new RuntimeException(e);
			}
		}
		
		
		public Boolean getProcessDeletedObjects(final Object currentConfig)
		{
			try
			{
				return (Boolean) getProcessDeletedObjectsMethod.invoke(currentConfig);
			}
			catch (Exception e)
			{
	            throw new RuntimeException(e);
			}
		}
		
		public Boolean getFetchAllXMLFields(final Object currentConfig)
		{
			try
			{
				return (Boolean) getFetchAllXMLFieldsMethod.invoke(currentConfig);
			}
			catch (Exception e)
			{
	            throw new RuntimeException(e);
			}
		}
		
		public Boolean getLogEachSubmittedBO(final Object currentConfig)
		{
			try
			{
				return (Boolean) getLogEachSubmittedBOMethod.invoke(currentConfig);
			}
			catch (Exception e)
			{
	            throw new RuntimeException(e);
			}
		}
		
		public Boolean getLogEachRetrievedBO(final Object currentConfig)
		{
			try
			{
				return (Boolean) getLogEachRetrievedBOMethod.invoke(currentConfig);
			}
			catch (Exception e)
			{
	            throw new RuntimeException(e);
			}
		}
		
		public String getServerTimeZone(final Object currentConfig)
		{
			try
			{
				return (String) getServerTimeZoneMethod.invoke(currentConfig);
			}
			catch (Exception e)
			{
	            throw new RuntimeException(e);
			}
		}
		
		public Boolean getSendEmptyAttributes(final Object currentConfig)
		{
			try
			{
				return (Boolean) getSendEmptyAttributesMethod.invoke(currentConfig);
			}
			catch (Exception e)
			{
	            throw new RuntimeException(e);
			}
		}
		
		public Boolean getDisableGlobalWhereClause(final Object currentConfig)
		{
			try
			{
				return (Boolean) getDisableGlobalWhereClauseMethod.invoke(currentConfig);
			}
			catch (Exception e)
			{
	            throw new RuntimeException(e);
			}
		}
		
		public Boolean getMQLPrintConfigDiagnosis(final Object currentConfig)
		{
			try
			{
				return (Boolean) getMQLPrintConfigDiagnosisMethod.invoke(currentConfig);
			}
			catch (Exception e)
			{
	            throw new RuntimeException(e);
			}
		}
		
		public Boolean getImpersonateAtFetchOperation(final Object currentConfig)
		{
			try
			{
				return (Boolean) getImpersonateAtFetchOperationMethod.invoke(currentConfig);
			}
			catch (Exception e)
			{
	            throw new RuntimeException(e);
			}
		}
		
		public String getWhere(final Object currentConfig)
		{
			try
			{
				return (String) getWhereMethod.invoke(currentConfig);
			}
			catch (Exception e)
			{
	            throw new RuntimeException(e);
			}
		}
		
		/**
		 * Returns the raw sub-object; the outer getBOCVDocumentURIKey wraps it in a DocumentURI.
		 */
		public Object getBOCVDocumentURIKey(final Object currentConfig)
		{
			try
			{
				return getBOCVDocumentURIKeyMethod.invoke(currentConfig);
			}
			catch (Exception e)
			{
	            throw new RuntimeException(e);
			}
		}
		
		/**
		 * Returns the raw sub-object for the outer getFCS to wrap in the FCS adapter.
		 */
		public Object getFCS(final Object currentConfig)
		{
			try
			{
				return getFCSMethod.invoke(currentConfig);
			}
			catch (Exception e)
			{
	            throw new RuntimeException(e);
			}
		}
		
		public Object getSizing(final Object currentConfig)
		{
			try
			{
				return getSizingMethod.invoke(currentConfig);
			}
			catch (Exception e)
			{
	            throw new RuntimeException(e);
			}
		}
		
		public Object getSDC(final Object currentConfig)
		{
			try
			{
				return getSDCMethod.invoke(currentConfig);
			}
			catch (Exception e)
			{
	            throw new RuntimeException(e);
			}
		}
		
		public Object getCheckConnectivity(final Object currentConfig)
		{
			try
			{
				return getCheckConnectivityMethod.invoke(currentConfig);
			}
			catch (Exception e)
			{
	            throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Holds the lock while calling getInstance, which locks again; this works only because the
	 * lock is reentrant.
	 */
	public DocumentURI getBOCVDocumentURIKey()
	{
		lock.lock();
		try {
			if(oDocumentURI == null) {
				// Once built, the DocumentURI is reused, so later changes to the key on the
				// wrapped object are not seen through this adapter.
				oDocumentURI = new DocumentURI(getInstance().getBOCVDocumentURIKey(currentConfig));
			}
			return oDocumentURI;
		} finally {
			lock.unlock();
		}						
	}
	
	public EnoviaConnectorAdvancedFCSConfig getFCS()
	{
		lock.lock();
		try {
			if(oEnoviaConnectorAdvancedFCSConfig == null) {
				// The FCS adapter's constructor rejects null or a wrong type with
				// IllegalArgumentException, so a null sub-config makes this call throw each time,
				// and nothing is cached.
				oEnoviaConnectorAdvancedFCSConfig = new EnoviaConnectorAdvancedFCSConfig(getInstance().getFCS(currentConfig));
			}
			return oEnoviaConnectorAdvancedFCSConfig;
		} finally {
			lock.unlock();
		}				
	}
	
	public EnoviaConnectorAdvancedSizingConfig getSizing()
	{
		lock.lock();
		try {
			if(oEnoviaConnectorAdvancedSizingConfig == null) {
				// Same pattern: reflect once, wrap, cache, and return the same adapter on later
				// calls.
				oEnoviaConnectorAdvancedSizingConfig = new EnoviaConnectorAdvancedSizingConfig(getInstance().getSizing(currentConfig));
			}
			return oEnoviaConnectorAdvancedSizingConfig;
		} finally {
			lock.unlock();
		}						
	}
	
	public EnoviaConnectorAdvancedSDCConfig getSDC()
	{
		lock.lock();
		try {
			if(oEnoviaConnectorAdvancedSDCConfig == null) {
				oEnoviaConnectorAdvancedSDCConfig = new EnoviaConnectorAdvancedSDCConfig(getInstance().getSDC(currentConfig));
			}
			return oEnoviaConnectorAdvancedSDCConfig;
		} finally {
			lock.unlock();
		}							
	}
	
	public EnoviaConnectorAdvancedCheckConnectivity getCheckConnectivity()
	{
		lock.lock();
		try {
			if(oEnoviaConnectorAdvancedCheckConnectivity == null) {
				// Built once from the object the wrapped getter returned on the first call.
				oEnoviaConnectorAdvancedCheckConnectivity = new EnoviaConnectorAdvancedCheckConnectivity(getInstance().getCheckConnectivity(currentConfig));
			}
			return oEnoviaConnectorAdvancedCheckConnectivity;
		} finally {
			lock.unlock();
		}						
	}

	/**
	 * The scalar getters do no caching and take the lock only inside getInstance, so each call
	 * sees the wrapped object's current value.
	 */
	public String[] getMethods()
	{
		return getInstance().getMethods(currentConfig);
	}

	public String getSecurityTokensHookProcessor()
	{
		return getInstance().getSecurityTokensHookProcessor(currentConfig);
	}

	/**
	 * Returns null when the wrapped getter returns null, so callers unboxing to boolean must check
	 * first.
	 */
	public Boolean getDisableSelectableIntrospection()
	{
		return getInstance().getDisableSelectableIntrospection(currentConfig);
	}

	public Boolean getProcessDeletedObjects()
	{
		return getInstance().getProcessDeletedObjects(currentConfig);
	}

	public Boolean getFetchAllXMLFields()
	{
		return getInstance().getFetchAllXMLFields(currentConfig);
	}

	public Boolean getLogEachSubmittedBO()
	{
		return getInstance().getLogEachSubmittedBO(currentConfig);
	}

	public Boolean getLogEachRetrievedBO()
	{
		return getInstance().getLogEachRetrievedBO(currentConfig);
	}

	public String getServerTimeZone()
	{
		return getInstance().getServerTimeZone(currentConfig);
	}

	public Boolean getSendEmptyAttributes()
	{
		return getInstance().getSendEmptyAttributes(currentConfig);
	}

	public Boolean getDisableGlobalWhereClause()
	{
		return getInstance().getDisableGlobalWhereClause(currentConfig);
	}

	public Boolean getMQLPrintConfigDiagnosis()
	{
		return getInstance().getMQLPrintConfigDiagnosis(currentConfig);
	}

	public Boolean getImpersonateAtFetchOperation()
	{
		return getInstance().getImpersonateAtFetchOperation(currentConfig);
	}

	/**
	 * Passed straight through, including null, with no trimming or checks here.
	 */
	public String getWhere()
	{
		return getInstance().getWhere(currentConfig);
	}
}
