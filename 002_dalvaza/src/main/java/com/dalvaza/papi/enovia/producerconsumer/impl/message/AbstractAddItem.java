/*
 * Carries an item and its links until the message runs, then hands both to the execution context's
 * addItem. The push command is supplied by each subclass's constructor and only shows up in
 * toString and in the base class's error handling.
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

/**
 * This class contains an item and its links, pushed to Papi when the message is executed.
 */
public class AbstractAddItem extends QueuePapiMessage {

    /** The item that action must be done on */
	private final Item item;
	/**
	 * Links sent along with the item; the one-argument constructors of the subclasses pass an
	 * empty list here, and this collection is handed unchanged to context.addItem.
	 */
	private final Collection<ItemLink> links;

    public AbstractAddItem(final Producer producer, final FlushableQueue<PapiExecutionContext,QueuePapiMessage> queue, final PushCommand command, final Item item, final Collection<ItemLink> links) {
        super(producer,queue,command);
        this.item = item;
        this.links = links;
    }

    @Override
	protected void executePapiCommand(final PapiExecutionContext context) throws Exception
	{
        context.addItem(this.item, this.links);
    }

    @Override
	public String toString()
	{
        // Messages of this kind carry no URI, so the text shows only the command name followed by
        // "NO_DOCUMENT".
        return (this.command.name() + ":" + "NO_DOCUMENT");
    }
}
