package com.dalvaza.papi.enovia.producerconsumer.impl.message;

import com.dalvaza.enovia.commons.collect.flushablequeue.FlushableQueue;
import com.dalvaza.papi.enovia.producerconsumer.PapiExecutionContext;
import com.dalvaza.papi.enovia.producerconsumer.Producer;
import com.dalvaza.papi.enovia.producerconsumer.PushCommand;
import com.dalvaza.papi.enovia.producerconsumer.impl.QueuePapiMessage;

/**
 * <p>This message contains the prefix of a set of documents
 * that must be deleted.</p>
 */
public class DeleteDocumentsWithPrefix extends QueuePapiMessage {

    /** The prefix of documents that must be deleted */
    private final String prefix;

	/**
	 * Removes every document whose URI begins with the prefix.
	 */
	public DeleteDocumentsWithPrefix(final Producer producer, final FlushableQueue<PapiExecutionContext,QueuePapiMessage> queue, final String prefix)
	{
        // Uses its own command so it is kept apart from a single DELETE.
        super(producer, queue, PushCommand.DELETE_PREFIX);
        this.prefix = prefix;
    }

    @Override
	protected void executePapiCommand(final PapiExecutionContext context) throws Exception
	{
        // The prefix is passed on unchanged, so a short prefix covers more documents.
        context.deleteWithPrefix(this.prefix);
    }

    @Override
    public String toString() {
        return "DELETE_PREFIX::" + this.prefix;
    }
}
