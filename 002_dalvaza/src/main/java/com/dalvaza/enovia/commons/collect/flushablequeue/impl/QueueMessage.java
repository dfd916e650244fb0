/*
 * Wraps one offered message with its subqueue, a timestamp and a flush flag. Calling it runs the
 * wrapped message once in the context set beforehand, then reports completion to the subqueue so
 * it leaves the in-process set and may release a waiting flush.
 */
package com.dalvaza.enovia.commons.collect.flushablequeue.impl;

import com.dalvaza.enovia.commons.collect.flushablequeue.CallableInContext;
import com.dalvaza.enovia.commons.collect.flushablequeue.RunnableInContext;

/**
 * A message held by a {@link SingleFlushableQueue}, ordered by its timestamp. Calling it executes the wrapped data
 * once, then tells the owning subqueue that it has completed.
 */
public class QueueMessage<CTX, T extends RunnableInContext<CTX>>
        implements CallableInContext<CTX, T>, Comparable<QueueMessage<CTX, T>> {
    /**
     * Must be set before call; otherwise executeMessage receives null.
     */
    private CTX executionContext;
    /** Position of this message in its subqueue. */
    private final long timestamp;
    private final T data;
    /** Subqueue this message belongs to. */
    private final SingleFlushableQueue<CTX, T> owner;
    private final boolean isFlushMessage;
    private volatile boolean hasCompleted;

    public QueueMessage(final SingleFlushableQueue<CTX, T> owner, final T data,
                        final long timestamp, final boolean flush) {
        this.owner           = owner ;
        this.data            = data ;
        this.timestamp       = timestamp ;
        this.isFlushMessage  = flush ;

        hasCompleted = false ;
    }

    public void setExecutionContext(final CTX executionContext){ this.executionContext = executionContext ; }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Ordering by timestamp alone lets the subqueue's sorted in-process set return the earliest
     * message first.
     */
    @Override
    public int compareTo(final QueueMessage<CTX, T> o) {
        if(timestamp < o.timestamp){
            return -1 ;
        }else if(timestamp > o.timestamp){
            return 1 ;
        }else{
            return 0 ;
        }
    }

    @Override
    public int hashCode(){
        return Long.hashCode(timestamp) ;
    }

    @Override
    public boolean equals(final Object obj){
        // Equality and hash follow the same timestamp, matching compareTo.
        if(this == obj){
            return true ;
        }else{
            if(obj != null && obj instanceof QueueMessage){
                return QueueMessage.class.cast(obj).timestamp == timestamp ;
            }else{
                return false ;
            }
        }
    }

    @Override
    public synchronized T call() throws Exception{
        // The synchronized check runs the message at most once; later calls skip execution and
        // return the same data.
        if(!hasCompleted){
            try{
                data.executeMessage(executionContext);
            }finally{
                // Completion is reported even when executeMessage throws, so a failing message
                // does not stay in process and block a flush.
                onCompletion();
            }
        }

        return data;
    }

    private synchronized void onCompletion() {
        if(!hasCompleted){
            // The subqueue is told before the flag is set, all under this object's lock, so a
            // second report cannot slip in between.
            owner.onRunFinished(this);

            hasCompleted = true;
        }
    }

    public boolean isFlushMessage() {
        return isFlushMessage;
    }

    @Override
    protected void finalize() {
        // Reports completion from finalization if it has not been reported yet.
        onCompletion() ;
    }

    @Override
    public String toString() {
        return "{timestamp: " + timestamp + ", isFlushMessage: " + isFlushMessage + ", hasCompleted: " +
                hasCompleted + ", data: " + data + '}';
    }
}
