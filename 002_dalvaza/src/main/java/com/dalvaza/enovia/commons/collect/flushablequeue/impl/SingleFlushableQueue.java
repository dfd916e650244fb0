/*
 * Holds one FIFO of messages, each stamped with an increasing timestamp, plus the set of messages
 * handed out but not finished. tryPoll refuses to hand out a flush message while an earlier
 * message is in process, and refuses everything while a flush runs; onRunFinished clears these
 * conditions and notifies the parent. A bounded subqueue blocks offers on a semaphore that tryPoll
 * releases. An invalidated subqueue reports itself empty and exhausted.
 */
package com.dalvaza.enovia.commons.collect.flushablequeue.impl;

import com.dalvaza.enovia.commons.collect.flushablequeue.RunnableInContext;
import com.google.common.base.Preconditions;

import java.util.ArrayDeque;
import java.util.LinkedList;
import java.util.Queue;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One subqueue of a {@link FlushableQueueImpl}, either unbounded or bounded in size.
 * Thread-safety is achieved by a {@link Lock}.
 */
class SingleFlushableQueue<CTX, T extends RunnableInContext<CTX>> {
    private final String name;

    private final FlushableQueueImpl<CTX, T> parent;
    private final Lock lock;

    private final Queue<QueueMessage<CTX, T>> queue;
    /** Free slots of the queue when it is bounded, {@code null} otherwise. */
    private final Semaphore queueSize;

    /**
     * Sorted by timestamp, so first() is the earliest message still running.
     */
    private final SortedSet<QueueMessage<CTX, T>> inProcess;

    /** Timestamp given to the next offered message. */
    private       long    timestamp;
    /**
     * Timestamp of the flush message being executed, or null when none runs; while set, tryPoll
     * hands out nothing.
     */
    private       Long    executingFlush;
    private       boolean isInvalid;

    public SingleFlushableQueue(final String name,
                          final FlushableQueueImpl<CTX, T> parent, final int size) {
        this.name           = name;
        this.parent         = parent;

        lock        = new ReentrantLock() ;

        // A positive size gives a fixed-capacity deque and one semaphore permit per slot; zero or
        // less gives an unbounded linked list and no semaphore.
        if(size > 0){
            queue       = new ArrayDeque<>(size);
            queueSize   = new Semaphore(size);
        }else{
            queue       = new LinkedList<>();
            queueSize   = null;
        }

        inProcess   = new TreeSet<>() ;

        // Timestamps start at 1 and grow with each offer, so queue order and timestamp order
        // match.
        timestamp      = 1L ;
        executingFlush = null ;
        isInvalid      = false;
    }

    public String getName() {
        return name;
    }

    public boolean isExhausted() {
        lock.lock();
        try{
            // Invalid counts as exhausted even with messages left; otherwise nothing may wait, run
            // or be flushing.
            return isInvalid || queue.isEmpty() && inProcess.isEmpty() && executingFlush == null;
        }finally{
            lock.unlock();
        }
    }

    public boolean isEmpty() {
        return isInvalid || queue.isEmpty();
    }

    public void offer(final T data, final boolean flush) throws InterruptedException {
        Preconditions.checkArgument(data != null, "No message can be null");
        Preconditions.checkState(!isInvalid, "This queue has been removed");

        // The slot is taken before the lock, so a blocked offer does not stop tryPoll from freeing
        // one.
        if(queueSize != null){
            queueSize.acquire();
        }

        lock.lock();
        // Must be protected, due to concurrent insertion
        try {
            // Incrementing under the lock gives concurrent offers distinct timestamps in queue
            // order.
            Preconditions.checkState(queue.offer(new QueueMessage<>(this, data, timestamp++, flush)),
                                     "Failed to insert despite having the right to do so");
        } finally {
            lock.unlock();
        }
    }

    public PollResult<CTX, T> tryPoll() {
        lock.lock();
        try{
            if(isInvalid){
                return PollResult.<CTX, T>empty();
            }else{
                if(executingFlush != null){
                    return PollResult.<CTX, T>waitFlushCompletion();
                }

                final QueueMessage<CTX, T> in = queue.peek();
                if(in == null){
                    return PollResult.<CTX, T>empty();
                }else{
                    // A flush waits only for messages offered before it: with 1 and 2 in process
                    // and flush 3 at the head, WAIT_BEFORE_FLUSH is returned until both finish;
                    // then 3 is handed out and executingFlush becomes 3.
                    if(in.isFlushMessage() && !inProcess.isEmpty()){
                        if(inProcess.first().getTimestamp() < in.getTimestamp()){
                            return PollResult.<CTX, T>waitBeforeFlush();
                        }
                    }

                    Preconditions.checkState(queue.poll() == in, "The tested argument is not the retrieved one");
                    inProcess.add(in);
                    if(in.isFlushMessage()){
                        executingFlush = in.getTimestamp();
                    }

                    // The slot is freed as soon as the message leaves the queue, even though it is
                    // still in process.
                    if(queueSize != null){
                        queueSize.release();
                    }

                    return PollResult.<CTX, T>ok(in);
                }
            }
        }finally{
            lock.unlock();
        }
    }

    public void invalidateQueue() {
        isInvalid = true;
    }

    public boolean isInvalid() {
        return isInvalid;
    }

    void onRunFinished(final QueueMessage<CTX, T> message) {
        lock.lock();
        try{
            // Throws if the message was never handed out by this subqueue or is reported twice.
            Preconditions.checkState(inProcess.remove(message), "Every finished task must be registered previously, and cannot be told finished more than once.");

            if(message.isFlushMessage()){
                Preconditions.checkState(message.getTimestamp() == executingFlush, "Another Flush message than this Flush message has been completed. Only 1 flush message can be processed at once in a SingleQueue.");
                executingFlush = null;
            }
        }finally{
            lock.unlock();
        }

        // Called after releasing this lock, so it is never held while the parent's read lock is
        // taken, the reverse of the order privTryPoll uses.
        parent.onTaskCompleted(message, this);
    }

    public int size(){
        return queue.size() ;
    }

    @Override
    public String toString() {
        // Renders the waiting messages as runs of plain messages with f for each flush: plain,
        // plain, flush, plain gives 2f1.
        int unmarked = 0 ;

        final StringBuilder builder = new StringBuilder(queue.size()) ;

        // Counts of consecutive plain messages, with 'f' for each flush message
        lock.lock() ;
        try{
            for(final QueueMessage<CTX, T> qm: queue){
                if(qm.isFlushMessage()){
                    if(unmarked != 0){
                        builder.append(unmarked) ;
                    }

                    builder.append('f') ;

                    unmarked = 0 ;
                }else{
                    unmarked++ ;
                }
            }

            if(unmarked != 0){
                builder.append(unmarked) ;
            }
         }finally{
            lock.unlock() ;
        }

        return "{queue: " + builder + ", Nb inProcess: " + inProcess.size() + ", timestamp: " + timestamp + ", executingFlush: " + executingFlush + ", isValid: " + !isInvalid + ", isExhausted: " + isExhausted() + '}';
    }
}
