/*
 * Defines the context that consumers use to push documents, items, deletions and checkpoints
 * through to a push API. Each operation may fail with PushAPIException. onError turns a failure
 * into a MessageExecutionError whose nextAction decides what happens next.
 */
package com.dalvaza.papi.enovia.producerconsumer;

import com.dalvaza.enovia.commons.collect.flushablequeue.FlushableQueue;
import com.dalvaza.enovia.commons.collect.flushablequeue.RunnableInContext;
import com.dalvaza.papi.enovia.commons.item.Item;
import com.dalvaza.papi.enovia.commons.item.ItemLink;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.producerconsumer.impl.QueuePapiMessage;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.PushAPIException;

import java.util.Collection;

/**
 * papi wrapper context to collect messages
 * this object will be used by papi consumer
 *
 */

public interface PapiExecutionContext {

    public void addDocument(Document document) throws PushAPIException;
    public void addItem(Item item, Collection<ItemLink> links) throws PushAPIException;
    public void  delete(String uri)  throws PushAPIException;
    public void  deleteWithPrefix(String uri) throws PushAPIException;
    /**
     * Unlike Producer, this interface has only the overload that takes an explicit sync flag.
     */
    public void setCheckPoint(String name, String value, boolean sync) throws PushAPIException;
    public void sync() throws PushAPIException;
    public  LoggerWrapper getLogger();

    /**
     * prevErr is the earlier error for the same message, if there was one. The copying constructor
     * of MessageExecutionError can build the returned error from it with a different action.
     */
    public <T extends MessageExecutionError<PapiExecutionContext, QueuePapiMessage>> MessageExecutionError<PapiExecutionContext, QueuePapiMessage> onError(RunnableInContext<PapiExecutionContext> data,
                                                                                                                                                         Producer producer,
                                                                                                                                                         FlushableQueue<PapiExecutionContext, QueuePapiMessage> queue,
                                                                                                                                                         Throwable throwable,
                                                                                                                                                         T prevErr);
}
