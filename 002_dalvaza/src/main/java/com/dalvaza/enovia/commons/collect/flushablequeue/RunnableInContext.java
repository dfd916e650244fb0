package com.dalvaza.enovia.commons.collect.flushablequeue;

/**
 * A message whose action is executed inside a given context.
 */
public interface RunnableInContext<CTX> {
    /**
     * Executes this message inside the given context.
     *
     * @param context  Context to execute the message in.
     * @throws Exception  Any failure of the execution.
     */
    void executeMessage(CTX context) throws Exception;
}
