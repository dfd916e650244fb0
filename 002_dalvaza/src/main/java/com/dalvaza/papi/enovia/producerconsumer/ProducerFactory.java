/*
 * Creates the list of producers that feed a given FlushableQueue, typed by execution context and
 * runnable message type.
 */
package com.dalvaza.papi.enovia.producerconsumer;

import com.dalvaza.enovia.commons.collect.flushablequeue.FlushableQueue;
import com.dalvaza.enovia.commons.collect.flushablequeue.RunnableInContext;

import java.util.List;

public interface ProducerFactory<EXEC_CTX,MSG_CTX extends RunnableInContext<EXEC_CTX>> {

    public List<Producer> getProducers(FlushableQueue<EXEC_CTX, MSG_CTX> queue) throws Exception;

}
