/*
 * Adapts a context-based connector implementation to the framework Connector. Scan, fetch and
 * scratch each build contexts through getContext, hand them to the ContextualizedConnector
 * returned by getInstance, and then destroy the implementation's inner objects and the contexts
 * themselves. getContext configures the subclass's builder with query and connectivity
 * configurations, logger, name, config, an abort checker tied to the scan mode and an optional
 * beans definition. It then merges each context's singleton beans and pools into the shared
 * singletons field, whose pools callBeforeDestruction destroys.
 */
package com.dalvaza.papi.enovia.commons.connector;

import com.dalvaza.papi.enovia.commons.ctx.Context;
import com.dalvaza.papi.enovia.commons.ctx.SingletonsContainer;
import com.dalvaza.papi.enovia.commons.ctx.annotations.BeansDefinition;
import com.dalvaza.papi.enovia.commons.ctx.api.AbortChecker;
import com.dalvaza.papi.enovia.commons.item.Item;
import com.dalvaza.papi.enovia.commons.item.ItemLink;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.papi.consobox.ConsolidationHelper;
import com.dalvaza.papi.enovia.commons.utils.ItemUtils;
import com.dalvaza.papi.enovia.commons.utils.Pair;
import com.dalvaza.papi.enovia.commons.utils.ReflectionUtils;
import com.dalvaza.papi.framework.connectors.Connector;
import com.dalvaza.papi.framework.connectors.ConnectorAbortingException;
import com.dalvaza.papi.framework.connectors.ConnectorConfig;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.PushAPI;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

public abstract class ContextualizedConnectorWrapper<CTX extends Context<C,Q>, C, Q> extends Connector {
	private final ConnectorConfig optionalConfig;
	/**
	 * Built once in the constructor and tagged "FETCH"; fetch passes an empty link list with each
	 * item.
	 */
	private final Function<Pair<Item, Iterable<ItemLink>>, Document> item2Doc;
	/**
	 * Stays null until the first getContext call. After that it accumulates the beans and pools of
	 * every built context across calls.
	 */
	private SingletonsContainer singletons;

	public ContextualizedConnectorWrapper(final ConnectorConfig config) throws Exception {
		super(config);
		optionalConfig = config;
		item2Doc = ItemUtils.Item2Document(ConsolidationHelper.newProxy(), "FETCH");
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final void scan(final PushAPI papiHelper, final String scanMode, final Object scanCookie) throws Exception {
		// Lets a subclass bypass context building entirely; the default hook returns false.
		if(doScanOutOfContext(papiHelper, scanMode, scanCookie)) {
			scanOutOfContext(papiHelper, scanMode, scanCookie);
		} else {
			// Taken once, so every context built for this scan shares the same timestamp.
			final long scanTimestamp = System.currentTimeMillis(); // NOPMD
			Iterable<CTX> contexts = getContext(papiHelper, scanMode, scanTimestamp);
			final ContextualizedConnector<CTX,C,Q> connectorImpl = getInstance();
	
			if(Iterables.isEmpty(contexts)) {
				throw new Exception("No contexts defined for connector");
			} else {
				final List<String> scanErrors = Lists.newArrayList();
				try {
					// scanMulti runs first with all contexts, then scanSingle runs per context.
					// Both do nothing by default. Failures are collected rather than thrown, so
					// each context is still scanned and then destroyed.
					connectorImpl.scanMulti(papiHelper, contexts, scanMode, scanCookie);
				} catch(final Throwable t) { // NOPMD
					// Context names are joined with "', '", so contexts a and b read as 'a', 'b'.
					scanErrors.add("An error has occured while scaning context '" + Joiner.on("', '").join(contexts) + "' : " + t.getMessage());
					getLogger().error("An error has occured while scaning context : '" + Joiner.on("', '").join(contexts) + "'", t);
				}
				
				for(final CTX ctx : contexts) {
					try {
						connectorImpl.scanSingle(papiHelper, ctx, scanMode, scanCookie);
					} catch(final Throwable t) { // NOPMD
						scanErrors.add("An error has occured while scaning context '" + ctx + "' : " + t.getMessage());
						ctx.getLogger(getClass()).error("An error has occured while scaning context : '{}'", t, ctx);
					}
				}
	
				// Runs before the per-context loop. An exception here is not caught, so it ends
				// the scan at this point.
				connectorImpl.destroy(contexts); // Inner context objects destruction
				for(final CTX ctx : contexts) {
					try {
						// A close failure is only logged and never added to scanErrors, so it
						// alone does not fail the scan.
						ctx.destroy();
					} catch(final Throwable t) { // NOPMD
						ctx.getLogger(getClass()).error("Failed to close context '{}'", t, ctx);
					}
				}
				
				// Thrown only after all cleanup, with every collected message in one exception.
				if(scanErrors.size() > 0) {
					throw new IllegalStateException("Errors occured while scanning context '" + Joiner.on("', '").join(scanErrors) + "', see logs for more details");
				}
			}
		}
	}

	protected boolean doScanOutOfContext(final PushAPI papiHelper, final String scanMode, final Object scanCookie) { // NOPMD
		return false;
	}

	protected void scanOutOfContext(final PushAPI papiHelper, final String scanMode, final Object scanCookie) throws Exception { // NOPMD

	}
	
	/**
	 * {@inheritDoc}
	 */
	public final Document fetch(final String uri, final String[] names, final boolean listunaccessible) throws Exception {
		// Builds contexts with no helper, the mode "FETCH" and timestamp 0. Because the mode is
		// non-empty, the abort checker consults checkAbortingOperation("FETCH").
		Iterable<CTX> contexts = getContext(null, "FETCH", 0L);
		final ContextualizedConnector<CTX,C,Q> connectorImpl = getInstance();

		if(Iterables.isEmpty(contexts)) {
			throw new Exception("No contexts defined for connector");
		}
		
		Item foundItem;
		Document doc;
		try {
			for(final CTX ctx : contexts) {
				foundItem = connectorImpl.fetch(null, uri, contexts, names, listunaccessible);
				// A null item maps to a null document, and the first non-null document is
				// returned.
				doc = foundItem == null ? null : item2Doc.apply(Pair.of(foundItem, Collections.<ItemLink>emptyList()));
				// The contexts are destroyed whether or not a document is returned.
				if(doc != null) {
					return doc;
				}
			}
		} finally {
			// Runs on a successful return, on the not-found path and on any exception.
			destroyContexts(connectorImpl, contexts);
		}

		// Reached only when no iteration produced a document.
		throw new IllegalArgumentException("No document found for uri '" + uri + "'");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void scratch(final PushAPI papiHelper) throws Exception {
		// The framework's scratch runs first. Contexts are built with a null scan mode, so their
		// abort checker only reads its own flag and abortScan is ignored.
		super.scratch(papiHelper);
		Iterable<CTX> contexts = getContext(papiHelper, null, 0L);
		final ContextualizedConnector<CTX,C,Q> connectorImpl = getInstance();

		if(Iterables.isEmpty(contexts)) {
			throw new Exception("No contexts defined for connector");
		} else {			
			try {
				connectorImpl.scratch(papiHelper, contexts);
			} finally {
				destroyContexts(connectorImpl, contexts);
			}
		}
	}

	/** Destroys the implementation's inner context objects, then each context. */
	private void destroyContexts(final ContextualizedConnector<CTX,C,Q> connectorImpl, final Iterable<CTX> contexts) throws Exception {
		// The implementation's inner objects are destroyed before the contexts. Unlike scan, a
		// failing ctx.destroy here propagates and stops the loop.
		connectorImpl.destroy(contexts);
		for(final CTX ctx : contexts) {
			ctx.destroy();
		}
	}
	
	@Override
	public final void checkAbortingOperation(String scanMode) throws ConnectorAbortingException {
		// If the superclass method is absent at run time, the NoSuchMethodError becomes a debug
		// log. ConnectorAbortingException still propagates to the caller.
		try {
			super.checkAbortingOperation(scanMode);
		} catch (NoSuchMethodError e) {
			final LoggerWrapper logger = LoggerWrapper.getLogger(getClass());
			logger.debug("Abort check method is not available");
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void callBeforeDestruction() throws Exception {
		// Pools are released after the framework's own pre-destruction step, and only if some
		// getContext call created the container.
		super.callBeforeDestruction();
		if(singletons != null) {
			singletons.destroyPools();
		}
	}

	/**
	 * Provides configured context instances
	 * 
	 * @param papiHelper PAPI helper instance
	 * @param scanMode scan mode name
	 * @param scanTimestamp scan timestamp
	 * @return the built context objects
	 * @throws Exception if the contexts cannot be built
	 */
	private Iterable<CTX> getContext(final PushAPI papiHelper, final String scanMode, final long scanTimestamp) throws Exception {
		// The beans definition comes from an annotation on the implementation's class, not on this
		// wrapper.
		Optional<BeansDefinition> beanDefinition = ReflectionUtils.getAnnotation(getInstance().getClass(), BeansDefinition.class);
		Context.Builder<CTX, C, Q> contextBuilder = getContextBuilder(optionalConfig, papiHelper)
			.withQueryConfigs(getQueryConfiguration(optionalConfig))
			.withConnectivityConfigs(getConnectivityConfiguration(optionalConfig))
			.withConnectorLogger(getLogger())
			.withConnectorName(getConnectorName())
			.withConnectorConfig(optionalConfig);
		
		// Supplying the existing container lets later builds see singletons gathered by earlier
		// calls.
		if(singletons != null) {
			contextBuilder.withSingletons(singletons);
		}
		
		// Each getContext call gets its own flag, shared by all three checker methods. Once set,
		// it stays true.
		final AtomicBoolean scanAborted = new AtomicBoolean(false);
		contextBuilder = contextBuilder.withAbortChecker(new AbortChecker() {
			
			@Override
			public boolean isScanAborting() {
				// An empty or null scan mode, as used by scratch, skips the framework check and
				// only reads the flag.
				if (StringUtils.isEmpty(scanMode)) {
					return scanAborted.get();
				} else {
					try {
						checkAbortingOperation(scanMode);
					} catch (ConnectorAbortingException e) {
						// The abort is latched, so later calls return true even without checking
						// again.
						scanAborted.set(true);
						return true;
					}
					return scanAborted.get();
				}
			}
			
			@Override
			public void abortScan(String message, Throwable t) {
				// Self-abort is ignored when there is no scan mode to abort.
				if (StringUtils.isEmpty(scanMode)) {
					return;
				}
				scanAborted.set(true);
				getLogger().error("Trying to self abort scan '"+message+"'", t);
				try {
					// If selfAbortScan is missing, only an info line is logged. The flag is
					// already set, so isScanAborting still returns true.
					selfAbortScan(scanMode, message);
				} catch (NoSuchMethodError e) {
					getLogger().info("Self abort scan method is not available in current CloudView version");
				}
			}
			
			@Override
			public void abortScan(String message) {
				if (StringUtils.isEmpty(scanMode)) {
					return;
				}
				scanAborted.set(true);
				getLogger().error("Trying to self abort scan '"+message+"'");
				try {
					selfAbortScan(scanMode, message);
				} catch (NoSuchMethodError e) {
					getLogger().info("Self abort scan method is not available in current CloudView version");
				}
			}
		});
		if(beanDefinition.isPresent()) {
			getLogger().info("Registering beans definitions : '" + beanDefinition.get().definition() + "'");
			contextBuilder.withBeansDefinition(beanDefinition.get().definition());
		} else {
			getLogger().info("No beans definitions");
		}
		// The cast through Iterable<?> converts the builder result to Iterable<CTX> without a
		// compile-time check.
		Iterable<CTX> contexts = (Iterable<CTX>) (Iterable<?>) contextBuilder.build(papiHelper, scanTimestamp);

		// Collecting all singletons from context to group them into current connector singletons
		if(singletons == null) {
			// Created after the build, so the very first build receives no container through
			// withSingletons.
			singletons = new SingletonsContainer();
		}
		for(CTX ctx : contexts) {
			if(ctx.getSingletons() != null) {
				// Entries are copied through raw Map casts, and equal keys overwrite each other.
				// If two contexts both define bean "x", the later context's value is kept.
				for(Map.Entry<?, ?> bean : ctx.getSingletons().getBeans().entrySet()) {
					((Map) singletons.getBeans()).put(bean.getKey(), bean.getValue());
				}
				
				// Pool entries are stored into the pools map of the shared container, so
				// destroyPools reaches them.
				for(Map.Entry<?, ?> pool : ctx.getSingletons().getPools().entrySet()) {
					((Map) singletons.getPools()).put(pool.getKey(), pool.getValue());
				}
			}
		}
		// The caller owns these contexts and must destroy them, as scan, fetch and scratch do.
		return contexts;
	}
	
	/**
	 * Provides an instance of the connector to use with context
	 * 
	 * @return a connector instance
	 */
	public abstract ContextualizedConnector<CTX, C, Q> getInstance();
	
	/**
	 * Provides query configurations for the context to use
	 * 
	 * @param optionalConfig the connector optional configuration
	 * @return an iterable of query configuration to use in the context
	 */
	protected abstract Iterable<Q> getQueryConfiguration(final ConnectorConfig optionalConfig);
	
	/**
	 * Provides connectivity configurations for the context to use
	 * 
	 * @param optionalConfig the connector optional configuration
	 * @return an iterable of connectivity configuration to use in the context
	 */
	protected abstract Iterable<C> getConnectivityConfiguration(final ConnectorConfig optionalConfig);
	                                                                
	/**
	 * Provides a context builder instance for the current connector
	 * 
	 * @param optionalConfig the connector optional configuration
	 * @param papiHelper a PAPI helper instance
	 * 
	 * @return the context builder instance
	 */
	protected abstract Context.Builder<CTX, C, Q> getContextBuilder(final ConnectorConfig optionalConfig, final PushAPI papiHelper);
}
