/*
 * Queues the setting of a named checkpoint to a value; executing it calls setCheckPoint on the
 * execution context with the name, the value and the sync flag captured at construction. Failures
 * follow the retry, ignore or throw handling in QueuePapiMessage.
 */
package com.dalvaza.papi.enovia.producerconsumer.impl.message;

import com.dalvaza.enovia.commons.collect.flushablequeue.FlushableQueue;
import com.dalvaza.papi.enovia.producerconsumer.PapiExecutionContext;
import com.dalvaza.papi.enovia.producerconsumer.Producer;
import com.dalvaza.papi.enovia.producerconsumer.PushCommand;
import com.dalvaza.papi.enovia.producerconsumer.impl.QueuePapiMessage;

/**
 * <p>This message sets a checkpoint.</p>
 */
public class SetCheckpointMessage extends QueuePapiMessage {

    /** The name of the checkpoint */
    private final String name;
    /** The value of the checkpoint */
    private final String value;
    /** Whether the checkpoint is set synchronously */
    private final boolean sync;

    public SetCheckpointMessage(final Producer producer,
            final FlushableQueue<PapiExecutionContext,QueuePapiMessage> queue,
            final String name, final String value, final boolean sync) {
        super(producer, queue, PushCommand.CHECKPOINT);
        this.name = name;
        this.value = value;
        this.sync = sync;
    }

    @Override
	protected void executePapiCommand(final PapiExecutionContext context) throws Exception
    {
        // All three values are forwarded unchanged, so the meaning of the sync flag rests entirely
        // with the context.
        context.setCheckPoint(this.name, this.value, this.sync);
    }

    @Override
    public String toString() {
        // Example: name "run", value "42" and sync true give "CHECKPOINT::'run'::'42' sync=true".
        return ("CHECKPOINT::'" + this.name + "'::'" + this.value + "' sync=" + this.sync);
    }
}
