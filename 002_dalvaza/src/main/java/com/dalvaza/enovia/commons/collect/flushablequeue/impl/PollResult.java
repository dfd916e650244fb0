package com.dalvaza.enovia.commons.collect.flushablequeue.impl;

import com.dalvaza.enovia.commons.collect.flushablequeue.RunnableInContext;

/**
 * Result of polling a subqueue: a status and, when the status is {@link PollStatus#OK OK}, the polled message.
 */
public final class PollResult<CTX, T extends RunnableInContext<CTX>> {
    public enum PollStatus{
        OK,
        /** The next message is a flush message that must wait for earlier messages still in process. */
        WAIT_BEFORE_FLUSH,
        /** A flush message is being executed; nothing can be polled until it has completed. */
        WAIT_FLUSH_COMPLETION,
        EMPTY
    }

    /**
     * The only factory that sets a message.
     */
    public static <CTX, T extends RunnableInContext<CTX>> PollResult<CTX, T> ok(final QueueMessage<CTX, T> data){
        return new PollResult<>(PollStatus.OK, data) ;
    }

    /**
     * Statuses without a message are shared single instances; the unchecked casts in the getters
     * work because message is always null in them.
     */
    private static final PollResult waitBeforeFlush    = new PollResult<>(PollStatus.WAIT_BEFORE_FLUSH,    null) ;
    private static final PollResult waitFlushCompletion = new PollResult<>(PollStatus.WAIT_FLUSH_COMPLETION, null) ;
    private static final PollResult empty              = new PollResult<>(PollStatus.EMPTY,                null) ;
    public static <CTX, T extends RunnableInContext<CTX>> PollResult<CTX, T> waitBeforeFlush(){
        return (PollResult<CTX, T>)waitBeforeFlush ;
    }

    public static <CTX, T extends RunnableInContext<CTX>> PollResult<CTX, T> waitFlushCompletion(){
        return (PollResult<CTX, T>)waitFlushCompletion ;
    }

    public static <CTX, T extends RunnableInContext<CTX>> PollResult<CTX, T> empty(){
        return (PollResult<CTX, T>)empty ;
    }

    /**
     * Only OK carries a message; the other statuses have a null message.
     */
    public final PollStatus status;
    public final QueueMessage<CTX, T> message;

    private PollResult(final PollStatus status, final QueueMessage<CTX, T> data) {
        this.status = status;

        message = data;
    }

    @Override
    public String toString() {
        if(message == null){
            return "{status: " + status + '}';
        }else{
            return "{status: " + status + ", message: " + message + '}';
        }
    }
}
