/*
 * Records one failed queued message: the runnable data, the producer, the queue, the execution
 * context and the throwable. It also records the action to take next. All fields are final. The
 * copying constructor changes the decision by building a new error with the same captured state.
 */
package com.dalvaza.papi.enovia.producerconsumer;

import com.dalvaza.enovia.commons.collect.flushablequeue.FlushableQueue;
import com.dalvaza.enovia.commons.collect.flushablequeue.RunnableInContext;

/**
 * Hold all information about producer message execution error
 */


public class MessageExecutionError<CTX, T extends RunnableInContext<CTX>> {


    /**
     * The three choices a handler can return for a failed message.
     */
    public static enum ON_ERROR_NEXT {
        RETRY,
        IGNORE,
        THROW;
    }

    protected final ON_ERROR_NEXT actionToBeDone;
    protected final RunnableInContext<CTX> data;
    protected final Producer producer;
    protected final FlushableQueue<CTX, T> queue;
    protected final CTX executionCtx;
    protected final Throwable throwable;

    public MessageExecutionError(final ON_ERROR_NEXT actionToBeDone,
                                 final RunnableInContext<CTX> data,
                                 final Producer producer,
                                 final FlushableQueue<CTX, T> queue,
                                 final CTX executionCtx,
                                 Throwable throwable) {
        this.actionToBeDone = actionToBeDone;
        this.data = data;
        this.producer = producer;
        this.queue = queue;
        this.executionCtx = executionCtx;
        this.throwable = throwable;
    }

    /**
     * Every captured field is taken from prevErr, and only the action is replaced. prevErr must
     * not be null.
     */
    public MessageExecutionError(final ON_ERROR_NEXT actionToBeDone,
                                 final MessageExecutionError<CTX, T> prevErr) {
        this.actionToBeDone = actionToBeDone;
        this.data = prevErr.data;
        this.producer = prevErr.producer;
        this.queue = prevErr.queue;
        this.executionCtx = prevErr.executionCtx;
        this.throwable = prevErr.throwable;
    }

    public ON_ERROR_NEXT nextAction(){
        return actionToBeDone;
    }


}
