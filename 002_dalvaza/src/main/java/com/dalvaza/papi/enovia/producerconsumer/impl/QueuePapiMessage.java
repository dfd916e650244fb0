/*
 * Runs a queued Papi command and decides what happens when it fails. executeMessage calls the
 * subclass's executePapiCommand and, on any Throwable, asks the execution context how to react,
 * passing the previous error so the context can track repeated failures. The queue and producer
 * are handed to the context with each error; the producer's name also appears in toString and in
 * the failure message.
 */
package com.dalvaza.papi.enovia.producerconsumer.impl;

import com.dalvaza.enovia.commons.collect.flushablequeue.FlushableQueue;
import com.dalvaza.enovia.commons.collect.flushablequeue.RunnableInContext;
import com.dalvaza.papi.enovia.producerconsumer.MessageExecutionError;
import com.dalvaza.papi.enovia.producerconsumer.PapiExecutionContext;
import com.dalvaza.papi.enovia.producerconsumer.Producer;
import com.dalvaza.papi.enovia.producerconsumer.PushCommand;
import com.google.common.base.Preconditions;

/**
 * Base class of all indexing messages.
 * When these messages are run, they use a given {@link PapiExecutionContext} to push their content to Papi.
 */
public abstract class QueuePapiMessage implements RunnableInContext<PapiExecutionContext>
{
    protected final FlushableQueue<PapiExecutionContext,QueuePapiMessage> queue;
    protected final PushCommand command;
    protected final Producer origin;

    protected QueuePapiMessage(final Producer origin, final FlushableQueue<PapiExecutionContext,QueuePapiMessage> queue, final PushCommand command) {
        this.queue = queue;
        this.origin = origin;
        this.command = command;
    }

    @Override
    public void executeMessage(final PapiExecutionContext context) throws Exception {
        Preconditions.checkArgument(context != null, "A valid execution context must be handed over");

        // Holds the result of the prior onError call, null on the first attempt, so the context
        // sees the history of consecutive failures for this message.
        MessageExecutionError previousError = null;
        do {
            try {
                executePapiCommand(context);
                // loop ends if no error
                break;
            } catch (Throwable ex) {
                previousError = context.onError(this, this.origin, this.queue, ex, previousError);
                // RETRY and any unlisted action only leave the switch, so the do-while runs the
                // command again; the number of retries is bounded only by what onError returns.
                // IGNORE ends execution silently, and THROW wraps the cause with the producer's
                // name.
                switch (previousError.nextAction()) {
                    case RETRY:
                        context.getLogger().info("Retry on error: " + previousError, ex);
                        break;
                    case IGNORE:
                        context.getLogger().info("Ignore error: " + previousError, ex);
                        return;
                    case THROW:
                        throw new Exception("Execution of a message of '" + this.origin.getName() + "' has failed.", ex);
                    default:
                        break;
                }
            }
        } while (true);
    }

    /** Sends the specific command to Papi */
    protected abstract void executePapiCommand(final PapiExecutionContext context) throws Exception;

    @Override
    public String toString() {
        return "{command: " + this.command + ", producer: " + this.origin.getName() + '}';
    }
}
