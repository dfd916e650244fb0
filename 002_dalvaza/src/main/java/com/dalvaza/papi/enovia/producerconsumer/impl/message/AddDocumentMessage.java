/*
 * Fixes the command to ADD for a document message, so running it calls addDocument on the
 * execution context with the given document, with retries and error handling inherited from
 * QueuePapiMessage.
 */
package com.dalvaza.papi.enovia.producerconsumer.impl.message;

import com.dalvaza.enovia.commons.collect.flushablequeue.FlushableQueue;
import com.dalvaza.papi.enovia.producerconsumer.PapiExecutionContext;
import com.dalvaza.papi.enovia.producerconsumer.Producer;
import com.dalvaza.papi.enovia.producerconsumer.PushCommand;
import com.dalvaza.papi.enovia.producerconsumer.impl.QueuePapiMessage;
import com.dalvaza.papi.helper.Document;

/**<p>This message sent to papi tell papi to add the document in the index</p>
 */
public class AddDocumentMessage extends AbstractAddDocument {

    public AddDocumentMessage(final Producer producer, final FlushableQueue<PapiExecutionContext,QueuePapiMessage> queue, final Document document) {
        // The ADD command shows up in toString as "ADD::" followed by the document URI.
        super(producer, queue, PushCommand.ADD, document);
    }
}
