/*
 * Supplies the object for one injection point, given the current context.
 */
package com.dalvaza.papi.enovia.commons.ctx.api;

import com.dalvaza.papi.enovia.commons.ctx.Context;
import com.dalvaza.papi.enovia.commons.ctx.InjectionPoint;

public interface ObjectProvider<C extends Context<?,?>,O> {
    O provide(InjectionPoint injectionPoint, C context) throws Exception;
}
