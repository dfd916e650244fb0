/*
 * Creates the Consumer that reads from a given FlushableQueue, typed by execution context and
 * runnable message type.
 */
package com.dalvaza.papi.enovia.producerconsumer;

import com.dalvaza.enovia.commons.collect.flushablequeue.FlushableQueue;
import com.dalvaza.enovia.commons.collect.flushablequeue.RunnableInContext;

public interface ConsumerFactory<EXEC_CTX,MSG_CTX extends RunnableInContext<EXEC_CTX>> {

    public Consumer getConsumers(FlushableQueue<EXEC_CTX, MSG_CTX> queue) throws Exception;

}
