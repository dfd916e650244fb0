package com.dalvaza.papi.enovia.commons.ctx.annotations;

/**
 * All possible scopes for a bean
 */
public enum BeanScope {
    /**
     * SCAN is the default scope for Bean and Pool.
     */
    SCAN,
    SINGLETON;
}
