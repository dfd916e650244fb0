package com.dalvaza.papi.enovia.commons.connector;

import com.dalvaza.papi.enovia.commons.ctx.Context;
import com.dalvaza.papi.enovia.commons.item.Item;
import com.dalvaza.papi.helper.PushAPI;

/**
 * Connector logic that runs with context features
 * 
 * @param <CTX> inner context class
 * @param <C> inner connectivity configuration type class
 * @param <Q> inner query configuration type class
 */
public abstract class ContextualizedConnector<CTX extends Context<C,Q>, C, Q> {
	
	/**
	 * Called once per context after scanMulti; by default does nothing, so subclasses override one
	 * or both.
	 */
	public void scanSingle(final PushAPI papiHelper, final CTX context, final String scanMode, final Object scanCookie) throws Exception { // NOPMD
		// Nothing to do
	}
	
	public void scanMulti(final PushAPI papiHelper, final Iterable<CTX> context, final String scanMode, final Object scanCookie) throws Exception { // NOPMD
		// Nothing to do
	}
	
	/**
	 * Returns the item for the uri; the caller converts it to a document and treats a null result
	 * as not found.
	 */
	public abstract Item fetch(final PushAPI papiHelper, final String uri, final Iterable<CTX> contexts, final String[] names, final boolean listunaccessible) throws Exception;
	
	public abstract void scratch(final PushAPI papiHelper, final Iterable<CTX> contexts) throws Exception;
	
	public abstract void callBeforeDestruction(final Iterable<CTX> contexts) throws Exception;
	
	public abstract void destroy(final Iterable<CTX> context) throws Exception;
}
