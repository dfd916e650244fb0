/*
 * Consolidation proxy that forwards arc and type operations, by reflection, to static methods of
 * PushAPITransformationHelpers, loaded when the proxy is built. If that class or any of its five
 * required methods is missing, the constructor throws. ConsolidationHelper.newProxy tries this
 * class last, after the two SDC helpers, so a failure here ends in its IllegalStateException.
 * getTypeInheritanceList and getType are optional and resolved to null when absent, which switches
 * setType and getType to their fallback paths. Reflection failures surface as unchecked
 * RuntimeExceptions.
 */
package com.dalvaza.papi.enovia.commons.papi.consobox;

import com.dalvaza.enovia.commons.consolidation.ConsoBoxGroovyConsolidationRules;
import com.dalvaza.enovia.commons.consolidation.ConsolidationHelperProxy;
import com.dalvaza.enovia.commons.consolidation.ConsolidationRules;
import com.dalvaza.papi.framework.connectors.Connector;
import com.dalvaza.papi.framework.connectors.ConnectorConfig;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.PushAPI;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.log4j.Logger;

final class ConsoBoxProxyHelper extends ConsolidationHelperProxy {

	private static final Logger logger = Logger.getLogger(ConsoBoxProxyHelper.class);

	/**
	 * Method handles are resolved once in the constructor and reused for every call.
	 */
	private final Method mthAddArcFrom_DocStrStr;
	private final Method mthAddArcFrom_DocStrStrStr;
	private final Method mthAddArcTo_DocStrStr;
	private final Method mthAddArcTo_DocStrStrStr;
	private final Method mthSetType_DocStrVStr;

	private final Method mthGetType_Doc;
	private final Method mtGetTypeInheritanceList_Doc;

	public ConsoBoxProxyHelper() throws Exception {
		// Throws if the class is not on the classpath, which makes this helper unusable and lets
		// the proxy factory report failure.
		final Class<?> clazz = Class.forName("com.dalvaza.cloudview.consolidationapi.PushAPITransformationHelpers");
		this.mthAddArcFrom_DocStrStr = clazz.getMethod("addArcFrom", Document.class, String.class, String.class);
		this.mthAddArcFrom_DocStrStrStr = clazz.getMethod("addArcFrom", Document.class, String.class, String.class, String.class);
		this.mthAddArcTo_DocStrStr = clazz.getMethod("addArcTo", Document.class, String.class, String.class);
		this.mthAddArcTo_DocStrStrStr = clazz.getMethod("addArcTo", Document.class, String.class, String.class, String.class);
		this.mthSetType_DocStrVStr = clazz.getMethod("setType", Document.class, String.class, String[].class);
		// Optional lookup: a null reference makes setType pass an empty inheritance array instead
		// of querying it.
		Method methodReference = null;
		try {
			methodReference = clazz.getMethod("getTypeInheritanceList", Document.class);
		} catch (Exception ex) {
			logger.info("Method 'getTypeInheritanceList' is not available. No multityping");
		}
		this.mtGetTypeInheritanceList_Doc = methodReference;
		{
			// Optional as well; when absent, getType reads the type directive directly.
			Method method = null;
			try {
				method = clazz.getMethod("getType", Document.class);
			} catch (NoSuchMethodException noMethodEx) { }
			this.mthGetType_Doc = method;
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void addArcFrom(final Document document, final String arcName, final String fromUri) {
		if (logger.isDebugEnabled()) {
			logger.debug("[addArcFrom] : Adding arc '" + arcName + "' from '" + fromUri + "' on document '" + document.getUri() + "'");
		}
		try {
			// The null target works only because the helpers are static methods.
			this.mthAddArcFrom_DocStrStr.invoke(null, document, arcName, fromUri);
		} catch (final Throwable th) {
			// Catches Throwable, including InvocationTargetException from the called method, and
			// rethrows it unchecked because the overridden signature declares no checked
			// exceptions.
			throw new RuntimeException(th);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void addArcFrom(final Document document, final String arcName, final String fromUri, final String meta) {
		if (logger.isDebugEnabled()) {
			logger.debug("[addArcFrom] : Adding arc '" + arcName + "' from '" + fromUri + "' to '" + meta + "' on document '" + document.getUri() + "'");
		}
		try {
			this.mthAddArcFrom_DocStrStrStr.invoke(null, document, arcName, fromUri, meta);
		} catch (final Throwable th) {
			throw new RuntimeException(th);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void addArcTo(final Document document, final String arcName, final String toUri) {
		if (logger.isDebugEnabled()) {
			logger.debug("[addArcTo] : Adding arc '" + arcName
					+ "' to '"
					+ toUri + "' on document '" + document.getUri() + "'");
		}
		try {
			this.mthAddArcTo_DocStrStr.invoke(null, document, arcName, toUri);
		} catch (final Throwable th) {
			throw new RuntimeException(th);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void addArcTo(final Document document, final String arcName, final String toUri, final String meta) {
		if (logger.isDebugEnabled()) {
			logger.debug("[addArcTo] : Adding arc '" + arcName
					+ "' to '"
					+ toUri
					+ "' from '" + meta + "' on document '" + document.getUri() + "'");
		}
		try {
			this.mthAddArcTo_DocStrStrStr.invoke(null, document, arcName, toUri, meta);
		} catch (final Throwable th) {
			throw new RuntimeException(th);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setType(final Document document, final String typeName) {
		if (logger.isDebugEnabled()) {
			logger.debug("Setting type '" + typeName + "' on document '" + document.getUri() + "'");
		}
		// Without the inheritance lookup, the type is set with an empty parent list.
		if (this.mtGetTypeInheritanceList_Doc == null) {
			try {
				this.mthSetType_DocStrVStr.invoke(null, document, typeName, new String[] {});
			} catch (final Throwable th) {
				throw new RuntimeException(th);
			}
		}
		else {
			try {
				@SuppressWarnings({ "unchecked" })
				final List<String> inheritedTypes = (List<String>) this.mtGetTypeInheritanceList_Doc.invoke(null, document);
				// A null or empty list gives an empty array; a list ["A","B"] is passed as
				// {"A","B"}.
				if ((inheritedTypes == null) || Iterables.isEmpty(inheritedTypes)) {
					this.mthSetType_DocStrVStr.invoke(null, document, typeName, new String[] {});
				}
				else {
					this.mthSetType_DocStrVStr.invoke(null, document, typeName, Iterables.toArray(inheritedTypes, String.class));
				}
			} catch (final Throwable th) {
				throw new RuntimeException(th);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public final String getType(final Document document) {
		if (logger.isDebugEnabled()) {
			logger.debug("Getting type on document '" + document.getUri() + "'");
		}
		// Fallback reads the first SDC:TYPE directive value, which may be null.
		if (this.mthGetType_Doc == null) {
			{
				return document.getDirectiveContainer().getFirstValue(ConsolidationHelper.DOCUMENT_TYPE);
			}
		}
		else {

			try {
				// The cast throws ClassCastException if the helper returns a non-String, which is
				// then wrapped like any other failure.
				return String.class.cast(this.mthGetType_Doc.invoke(null, document));
			} catch (final Throwable th) {
				throw new RuntimeException(th);
			}
		}

	}

	@Override
	public boolean hasAggregationEnabled(final PushAPI pushApi, final String collectJobName,
			final Connector connector) {
		// Throws IllegalStateException for the two SDC scan job names, so those jobs are rejected
		// before any lookup.
		Preconditions.checkState(!"SDC_SCAN".equals(collectJobName)
				&& !"SDC_INITIAL_SCAN".equals(collectJobName), "ConsoBox cannot be started using SDC");
		// Aggregation counts as enabled only when a ConsoBox configuration name is found for the
		// connector's PushAPI server; a null or empty name disables it.
		return !Strings.isNullOrEmpty(ConsolidationHelper.getConsoboxConfigName(pushApi));
	}

	@Override
	public boolean isSdcInstance() {
		// Always false, telling callers that this proxy is not an SDC instance.
		return false;
	}

	@Override
	public ConsolidationRules newConsolidationRules(final ConnectorConfig config) {
		// Each call builds a fresh rules object from the given connector config.
		return new ConsoBoxGroovyConsolidationRules(config);
	}

}
