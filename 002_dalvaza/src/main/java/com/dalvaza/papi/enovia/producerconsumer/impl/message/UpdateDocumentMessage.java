/*
 * Fixes the command to UPDATE for a document message; running it still calls addDocument on the
 * execution context, and only the command shown in toString and error handling differs from an
 * add.
 */
package com.dalvaza.papi.enovia.producerconsumer.impl.message;

import com.dalvaza.enovia.commons.collect.flushablequeue.FlushableQueue;
import com.dalvaza.papi.enovia.producerconsumer.PapiExecutionContext;
import com.dalvaza.papi.enovia.producerconsumer.Producer;
import com.dalvaza.papi.enovia.producerconsumer.PushCommand;
import com.dalvaza.papi.enovia.producerconsumer.impl.QueuePapiMessage;
import com.dalvaza.papi.helper.Document;

/**<p>This message sent to papi tell papi to update the document</p>
 */
public class UpdateDocumentMessage extends AbstractAddDocument {

    public UpdateDocumentMessage(final Producer producer, final FlushableQueue<PapiExecutionContext,QueuePapiMessage> queue, final Document document) {
        // toString renders this as "UPDATE::" followed by the document URI.
        super(producer, queue, PushCommand.UPDATE, document);
    }
}
