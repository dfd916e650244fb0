package com.dalvaza.enovia.commons.collect.flushablequeue;

import java.util.concurrent.Callable;

/**
 * A {@link Callable} that is executed later, inside an execution context set beforehand through
 * {@link #setExecutionContext(Object)}.
 */
public interface CallableInContext<CTX, T> extends Callable<T> {
    /**
     * Sets the context the {@link #call()} method will be executed in.
     *
     * @param ctx    Context of this {@link #call()} method.
     */
    void setExecutionContext(CTX ctx);
}
