package com.dalvaza.papi.enovia.commons.ctx.api;

import com.dalvaza.papi.enovia.commons.ctx.IContext;

/**
 *
 * This interface is a delegate used to run any operation on
 * the target repository
 *
 * <br><br> It is used pretty much the same as a BiFunction
 */
public interface Delegate<CTX extends IContext<?, ?>, C, R> {

	/**
	 * This method is called when running the delegate.
	 */
	R execute(CTX ctx, C config) throws Exception;
}
