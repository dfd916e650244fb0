/*
 * Adds no members to ObjectProvider; it only bounds its context type to Context.
 */
package com.dalvaza.papi.enovia.commons.ctx;

import com.dalvaza.papi.enovia.commons.ctx.api.ObjectProvider;

public interface SystemProvider<C extends Context<?, ?>, O> extends ObjectProvider<C, O> {
}
