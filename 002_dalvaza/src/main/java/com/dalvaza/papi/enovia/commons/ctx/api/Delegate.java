/*
 * Callback run against a context with one parameter; it returns a result or throws.
 */
package com.dalvaza.papi.enovia.commons.ctx.api;

import com.dalvaza.papi.enovia.commons.ctx.Context;

public interface Delegate<CTX extends Context<?,?>,C,R> {
    public R execute(CTX context, C param) throws Exception;
}
