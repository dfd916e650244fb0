package com.dalvaza.papi.enovia.producerconsumer.impl.message;

import com.dalvaza.enovia.commons.collect.flushablequeue.FlushableQueue;
import com.dalvaza.papi.enovia.producerconsumer.PapiExecutionContext;
import com.dalvaza.papi.enovia.producerconsumer.Producer;
import com.dalvaza.papi.enovia.producerconsumer.PushCommand;
import com.dalvaza.papi.enovia.producerconsumer.impl.QueuePapiMessage;
import com.dalvaza.papi.helper.Document;

/**
 * This class contains a document, and the command to do on this document.
 * The command value is one of:
 *  - ADD : document push in the Indexing engine
 *  - UPDATE : document update on the Indexing engine
 */
public abstract class AbstractAddDocument extends QueuePapiMessage {

    /** The document that action must be done on */
    private final Document document;

    /**
     * The document is held until the message runs; toString needs it to be non-null.
     */
    public AbstractAddDocument(final Producer producer, final FlushableQueue<PapiExecutionContext,QueuePapiMessage> queue, final PushCommand command, final Document document) {
        super(producer, queue, command);
        this.document = document;
    }

    @Override
    protected void executePapiCommand(final PapiExecutionContext context) throws Exception {
        // ADD and UPDATE both go through addDocument; only the command field tells them apart.
        context.addDocument(this.document);
    }

    @Override
    public String toString() {
        // Gives "ADD::" or "UPDATE::" followed by the document URI.
        return (this.command.name() + "::" + this.document.getUri());
    }


}
