/*
 * Queues the removal of a single document by URI; executing it calls delete on the execution
 * context, and a failure goes through the retry, ignore or throw handling in QueuePapiMessage.
 */
package com.dalvaza.papi.enovia.producerconsumer.impl.message;

import com.dalvaza.enovia.commons.collect.flushablequeue.FlushableQueue;
import com.dalvaza.papi.enovia.producerconsumer.PapiExecutionContext;
import com.dalvaza.papi.enovia.producerconsumer.Producer;
import com.dalvaza.papi.enovia.producerconsumer.PushCommand;
import com.dalvaza.papi.enovia.producerconsumer.impl.QueuePapiMessage;

/** <p>This message sent to papi tell papi to delete the document</p> */
public class DeleteDocumentMessage extends QueuePapiMessage
{
    /** The URI to delete */
    private final String uri;

	public DeleteDocumentMessage(final Producer producer, final FlushableQueue<PapiExecutionContext,QueuePapiMessage> queue, final String uri)
	{
        super(producer, queue, PushCommand.DELETE);
        this.uri = uri;
    }

    @Override
	protected void executePapiCommand(final PapiExecutionContext context) throws Exception
	{
        // The URI is passed exactly as received at construction; this class performs no null or
        // format check on it.
        context.delete(this.uri);
    }

    @Override
	public String toString()
	{
        return "DELETE::" + this.uri;
    }
}
