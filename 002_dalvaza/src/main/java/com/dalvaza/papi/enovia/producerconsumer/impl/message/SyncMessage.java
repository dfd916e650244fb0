/*
 * Queues a FLUSH command with no payload; executing it calls sync on the execution context, and
 * failures go through QueuePapiMessage's retry, ignore or throw handling.
 */
package com.dalvaza.papi.enovia.producerconsumer.impl.message;

import com.dalvaza.enovia.commons.collect.flushablequeue.FlushableQueue;
import com.dalvaza.papi.enovia.producerconsumer.PapiExecutionContext;
import com.dalvaza.papi.enovia.producerconsumer.Producer;
import com.dalvaza.papi.enovia.producerconsumer.PushCommand;
import com.dalvaza.papi.enovia.producerconsumer.impl.QueuePapiMessage;

/**
 * <p>
 * This message tells papi to synchronize all docs.
 * </p>
 */
public class SyncMessage extends QueuePapiMessage {

    public SyncMessage(final Producer producer,final FlushableQueue<PapiExecutionContext,QueuePapiMessage> queue) {
        super(producer, queue, PushCommand.FLUSH);
    }

    @Override
    protected void executePapiCommand(final PapiExecutionContext context) throws Exception
    {
        // Only the context is involved, so this message is the same for every producer except for
        // the name shown in error messages.
        context.sync();
    }

    @Override
    public String toString() {
        return "FLUSH::";
    }
}
