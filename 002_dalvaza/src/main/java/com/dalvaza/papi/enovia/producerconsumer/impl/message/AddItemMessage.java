/*
 * Builds an item message tagged with the ADD command; when executed it pushes the item and its
 * links through context.addItem. A second constructor covers items that have no links.
 */
package com.dalvaza.papi.enovia.producerconsumer.impl.message;

import com.dalvaza.enovia.commons.collect.flushablequeue.FlushableQueue;
import com.dalvaza.papi.enovia.commons.item.Item;
import com.dalvaza.papi.enovia.commons.item.ItemLink;
import com.dalvaza.papi.enovia.producerconsumer.PapiExecutionContext;
import com.dalvaza.papi.enovia.producerconsumer.Producer;
import com.dalvaza.papi.enovia.producerconsumer.PushCommand;
import com.dalvaza.papi.enovia.producerconsumer.impl.QueuePapiMessage;

import java.util.Collection;
import java.util.Collections;

/**<p>This message sent to papi tell papi to add the item in the index</p>
 */
public class AddItemMessage extends AbstractAddItem {

    public AddItemMessage(final Producer producer, final FlushableQueue<PapiExecutionContext,QueuePapiMessage> queue, final Item item, final Collection<ItemLink> links) {
        // The links collection is stored as given and passed unchanged to the context when the
        // message runs.
        super(producer, queue, PushCommand.ADD, item, links);
    }

    public AddItemMessage(final Producer producer, final FlushableQueue<PapiExecutionContext,QueuePapiMessage> queue, final Item item) {
        // Delegates with an immutable empty list, so the context receives an empty collection of
        // links instead of null.
        this(producer, queue, item, Collections.<ItemLink> emptyList());
    }
}
