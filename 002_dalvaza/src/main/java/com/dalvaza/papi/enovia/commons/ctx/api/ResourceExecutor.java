/*
 * Runs a delegate for a named resource and returns the delegate's result.
 */
package com.dalvaza.papi.enovia.commons.ctx.api;

import com.dalvaza.papi.enovia.commons.ctx.Context;

public interface ResourceExecutor<C extends Context<?,?>> {
    <F, T> T execute(Delegate<C, F, T> delegate, String resource) throws Exception;
}
