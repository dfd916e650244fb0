/*
 * Routes messages between producers and pollers through an anonymous subqueue and named subqueues,
 * each created on its first offer and looked up under a read-write lock. An offer may first take a
 * permit from a shared size limiter, then enqueues into the chosen SingleFlushableQueue and
 * signals a shared condition. A poll scans the subqueues, anonymous one first, and waits on that
 * condition until a message is handed out, time runs out, or shutdown leaves nothing to take.
 * Subqueues call onTaskCompleted when a handed-out message finishes, which wakes pollers held back
 * by flush messages.
 */
package com.dalvaza.enovia.commons.collect.flushablequeue.impl;

import com.dalvaza.enovia.commons.collect.flushablequeue.CallableInContext;
import com.dalvaza.enovia.commons.collect.flushablequeue.FlushableQueue;
import com.dalvaza.enovia.commons.collect.flushablequeue.RunnableInContext;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.producerconsumer.ProducerConsumer;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * An implementation of {@link FlushableQueue}, made of an "anonymous" subqueue and lazily created named subqueues.
 * Thread-safe, guarded by locks.
 */
public class FlushableQueueImpl<CTX, T extends RunnableInContext<CTX>> implements FlushableQueue<CTX, T> {
    /** Owner of this queue, whose name prefixes the shutdown debug messages. */
    private final ProducerConsumer owner;

    /** Guards the creation and lookup of the subqueues. */
    private final ReadWriteLock queueManagelock;
    /** Guards {@link #hasDataChanged} and {@link #pendingDataChangeSignal}. */
    private final Lock          dataAvailableLock;
    /** Limits maximal size of this data structure. Any polling adds a ticket to this pool. */
    private final Semaphore     sizeLimiter;
    /**
     * Signalled under dataAvailableLock after each offer, after each completion in a valid
     * subqueue and on shutdown; poll and awaitCompleteConsumption wait on it through
     * awaitDataChange.
     */
    private final Condition     hasDataChanged;
    private final LoggerWrapper logger;

    /** Maximal number of waiting elements in one subqueue. */
    private final int maxQueueSize;

    /**
     * Stays null until the first offer with a null subqueue name, so every reader checks it for
     * null under the read lock.
     */
    private SingleFlushableQueue<CTX, T> anonymousQueue;
    /**
     * Created with the first named offer; no code here removes an entry, so an invalidated
     * subqueue stays in the map and reports itself empty and exhausted.
     */
    private Map<String, SingleFlushableQueue<CTX, T>> namedQueues;

    /** Once set, no more data can be offered. */
    private volatile boolean isShutdown;
    /** Number of data change signals not yet consumed by a waiting thread. */
    private int pendingDataChangeSignal;

    /**
     * Creates a new FlushableQueue with specified {@link ProducerConsumer owner}.
     *
     * @param owner  Owner of this queue.
     * @param sizeLimit Initial number of permits of the size limiter; 0 or less disables it.
     * @param maxQueueSize Maximal size of each subqueue; 0 or less makes subqueues unbounded.
     */
    public FlushableQueueImpl(final ProducerConsumer owner, final int sizeLimit, final int maxQueueSize) {
        this.owner = owner;

        queueManagelock    = new ReentrantReadWriteLock() ;
        dataAvailableLock  = new ReentrantLock() ;
        hasDataChanged     = dataAvailableLock.newCondition() ;

        // With a non-positive limit there is no semaphore at all, so neither privOffer nor
        // privTryPoll touches permits.
        if(sizeLimit > 0){
            sizeLimiter = new Semaphore(sizeLimit) ;
        }else{
            sizeLimiter = null ;
        }

        logger = LoggerWrapper.getLogger(FlushableQueueImpl.class) ;

        this.maxQueueSize = maxQueueSize ;

        anonymousQueue = null ;
        namedQueues    = null ;

        isShutdown                = false ;
        pendingDataChangeSignal   = 0     ;
    }

    /**
     * Behaves exactly as
     * {@link #FlushableQueueImpl(ProducerConsumer, int, int) FlushableQueueImpl(owner, 0,   0)}.
     */
    public FlushableQueueImpl(final ProducerConsumer owner) {
        this(owner, 0, 0);
    }

    @Override
    public void offer(final T message) throws InterruptedException {
        privOffer(message, null, false);
    }

    @Override
    public void offerFlush(final T message) throws InterruptedException {
        privOffer(message, null, true);
    }

    @Override
    public void offer(final T message, final String queue) throws InterruptedException {
        privOffer(message, queue, false);
    }

    @Override
    public void offerFlush(final T message, final String queue) throws InterruptedException {
        privOffer(message, queue, true);
    }

    private final void privOffer(final T data, final String queueName, final boolean flush) throws InterruptedException {
        // Both checks throw IllegalStateException or IllegalArgumentException before any permit is
        // taken or any subqueue is created.
        Preconditions.checkState(!isShutdown, "The queue has been shutdown. No data can be offered to a shutdown queue. It can only be polled");
        Preconditions.checkArgument(data != null, "No message can be null");

        // Blocks, one second at a time, until a permit is free; each permit is given back by
        // privTryPoll when a message is handed out.
        if(sizeLimiter != null){
            while(true){
                if(sizeLimiter.tryAcquire(1, TimeUnit.SECONDS)){
                    break ;
                }

                // After a failed one-second wait, the waiting messages of all subqueues are
                // counted and the free room is added as permits: with maxQueueSize 10 and 4
                // waiting messages, 6 permits are released; with maxQueueSize 0 or less, nothing
                // is released.
                int waitingCount = 0 ;

                queueManagelock.readLock().lock() ;
                try{
                    if(anonymousQueue != null){
                        waitingCount = anonymousQueue.size() ;
                    }

                    if(namedQueues != null){
                        for(final SingleFlushableQueue<CTX, T> queue: namedQueues.values()){
                            if(queue == null){
                                continue ;
                            }

                            waitingCount += queue.size() ;
                        }
                    }
                }finally{
                    queueManagelock.readLock().unlock() ;
                }

                // Give back the permits matching the room actually left in the subqueues
                if(waitingCount < maxQueueSize){
                    sizeLimiter.release(maxQueueSize - waitingCount) ;
                }
            }
        }

        final SingleFlushableQueue<CTX, T> queue ;

        // The write lock makes lookup and creation one step, so two concurrent offers to the same
        // new name share a single subqueue.
        queueManagelock.writeLock().lock();
        try{
            if(queueName == null){
                if(anonymousQueue == null){
                    anonymousQueue = new SingleFlushableQueue<>(queueName, this, maxQueueSize) ;
                }

                queue = anonymousQueue ;
            }else{
                if(namedQueues == null){
                    namedQueues = new HashMap<>() ;
                }

                SingleFlushableQueue<CTX, T> subq = namedQueues.get(queueName) ;
                if(subq == null){
                    subq = new SingleFlushableQueue<>(queueName, this, maxQueueSize) ;
                    namedQueues.put(queueName, subq) ;
                }

                queue = subq ;
            }
        }finally{
            queueManagelock.writeLock().unlock() ;
        }

        // Runs after the write lock is released, since a bounded subqueue may block here until a
        // poll frees a slot, and that poll needs the read lock.
        queue.offer(data, flush) ;

        // Counting the signal as well as broadcasting it means a poller that starts waiting only
        // after this offer still wakes at once instead of sleeping until its timeout.
        dataAvailableLock.lock() ;
        try{
            pendingDataChangeSignal++ ;
            hasDataChanged.signalAll() ;
        }finally{
            dataAvailableLock.unlock() ;
        }
    }

    @Override
    public boolean invalidateQueue(final String queueid) {
        // Returns false only when the subqueue was never created; otherwise it is invalidated and
        // the result is its new state.
        queueManagelock.writeLock().lock() ;
        try{
            if(queueid == null){
                if(anonymousQueue == null){
                    return false ;
                }

                anonymousQueue.invalidateQueue() ;

                return anonymousQueue.isInvalid() ;
            }else{
                if(namedQueues == null){
                    return false ;
                }

                final SingleFlushableQueue<CTX, T> queue = namedQueues.get(queueid) ;

                if(queue == null){
                    return false ;
                }else{
                     queue.invalidateQueue() ;

                     return queue.isInvalid() ;
                }
            }
        }finally{
            queueManagelock.writeLock().unlock() ;
        }
    }

    @Override
    public CallableInContext<CTX, T> tryPoll() {
        // Every status other than OK, whether empty or held back by a flush, is reported as null.
        final PollResult<CTX, T> pr = privTryPoll() ;

        switch(pr.status){
            case OK :
                return pr.message;
            default : return null ;
        }
    }

    @Override
    public CallableInContext<CTX, T> poll(final long timeout, TimeUnit unit) throws InterruptedException, TimeoutException, NoSuchElementException {
        // A null unit is only accepted for zero or negative timeouts, where the unit does not
        // matter; milliseconds is then used for the arithmetic below.
        if(unit == null){
            Preconditions.checkArgument(timeout <= 0, "Time unit must be not null if a duration is specified") ;
            unit = TimeUnit.MILLISECONDS ;
        }

        // A zero timeout makes a single attempt: nothing waiting gives NoSuchElementException even
        // before shutdown, and a subqueue held back by a flush gives TimeoutException.
        if(timeout == 0){
            final PollResult<CTX, T> pr = privTryPoll() ;

            switch(pr.status){
                case OK : return pr.message ;
                case EMPTY: throw new NoSuchElementException() ;
                case WAIT_BEFORE_FLUSH: /* Fallt through */
                case WAIT_FLUSH_COMPLETION: throw new TimeoutException() ;
            }
         }

        // A negative timeout becomes Long.MAX_VALUE, which waits without practical limit; wait
        // holds the remaining time in unit and is reduced by each awaitDataChange.
        for(long wait = (timeout < 0)? Long.MAX_VALUE : timeout ; wait > 0 ; ){
            final PollResult<CTX, T> pr = privTryPoll() ;

            switch(pr.status){
                case OK : return pr.message ;
                case EMPTY :
                        // After shutdown no offer can arrive, so an empty result is final.
                        if(isShutdown){
                            throw new NoSuchElementException("Queue is empty and is marked shutdown") ;
                        }
                        wait = awaitDataChange(wait, unit) ;
                        continue ;
                case WAIT_BEFORE_FLUSH :
                        wait = awaitDataChange(wait, unit) ;
                        continue ;
                case WAIT_FLUSH_COMPLETION :
                        // Once shut down, nothing more can come: give up if no subqueue holds a waiting message
                        if(isShutdown){
                            // Counts a subqueue as empty when it is invalid or holds no waiting
                            // message; the anonymous subqueue is only checked if every named one
                            // is empty.
                            boolean emptyNamedQueues = true, emptyAnonymousQueue = true ;

                            queueManagelock.readLock().lock() ;
                            try{
                                scanNamedQueues:{
                                    if(namedQueues != null){
                                        for(final SingleFlushableQueue<CTX, T> sq: namedQueues.values()){
                                            if(!sq.isEmpty()){
                                                emptyNamedQueues = false ;

                                                break scanNamedQueues ;
                                            }
                                        }
                                    }
                                }
                                if(emptyNamedQueues){
                                    emptyAnonymousQueue = (anonymousQueue == null || anonymousQueue.isEmpty()) ;
                                }
                            }finally{
                                queueManagelock.readLock().unlock() ;
                            }

                            // Only messages still being executed remain, so none can be handed out
                            // after they finish.
                            if(emptyNamedQueues && emptyAnonymousQueue){
                                throw new NoSuchElementException() ;
                            }
                        }
                        // A timeout inside awaitDataChange propagates as TimeoutException out of
                        // poll.
                        wait = awaitDataChange(wait, unit) ;
                        continue ;
            }
        }

        // Reached when the remaining wait has dropped to zero or below after a wake-up.
        throw new TimeoutException() ;
    }

    /**
     * Waits for a data change signal, consuming a pending one if any.
     *
     * @param timeout  Maximal time to wait.
     * @param unit Unit of {@code timeout}.
     * @return The remaining time, in {@code unit}.
     * @throws InterruptedException If the current thread is interrupted while waiting.
     * @throws TimeoutException If no signal came in time.
     */
    private long awaitDataChange(final long timeout, final TimeUnit unit) throws InterruptedException, TimeoutException {
        // Elapsed time is measured in milliseconds whatever the unit, then converted back before
        // being subtracted.
        final long started = System.currentTimeMillis() ;

        dataAvailableLock.lock();
        try{
            // A pending signal is consumed without waiting; a wake-up that finds no new message
            // just makes the caller poll again and wait with the reduced time.
            if(pendingDataChangeSignal > 0){
                pendingDataChangeSignal-- ;
            }else{
                if(!hasDataChanged.await(timeout, unit)){
                    throw new TimeoutException() ;
                }
            }
        }finally{
            dataAvailableLock.unlock();
        }

        final long elapsed = System.currentTimeMillis() - started ;
        // Conversion truncates: with a timeout of 5 SECONDS and 1200 ms elapsed, 1 second is
        // subtracted and 4 is returned.
        return timeout - unit.convert(elapsed, TimeUnit.MILLISECONDS) ;
    }

    private PollResult<CTX, T> privTryPoll() {
        PollResult<CTX, T> pr = null ;

        queueManagelock.readLock().lock();
        try{
            // The anonymous subqueue is tried first and, when it yields a message, the named
            // subqueues are not scanned.
            if(anonymousQueue != null){
                pr = anonymousQueue.tryPoll() ;
            }

            if((pr == null || pr.status != PollResult.PollStatus.OK) && namedQueues != null){
                for(final SingleFlushableQueue<CTX, T> sq: namedQueues.values()){
                    final PollResult<CTX, T> npr = sq.tryPoll() ;

                    // Keeps the most useful status: OK stops the scan, WAIT_BEFORE_FLUSH always
                    // replaces, WAIT_FLUSH_COMPLETION replaces only nothing or EMPTY, EMPTY only
                    // nothing. With anonymous WAIT_FLUSH_COMPLETION, named A EMPTY, named B
                    // WAIT_BEFORE_FLUSH, the result is WAIT_BEFORE_FLUSH.
                    switch(npr.status){
                        case EMPTY :
                        if(pr != null){
                            // Leaves the switch, not the loop, so the scan goes on to the next
                            // subqueue.
                            break ;
                        }
                        // falls through
                        case WAIT_FLUSH_COMPLETION :
                            if(pr == null || pr.status == PollResult.PollStatus.EMPTY){
                                pr = npr ;
                            }
                            break ;
                        case OK :
                        case WAIT_BEFORE_FLUSH :
                            pr = npr ;
                    }

                    if(pr != null && pr.status == PollResult.PollStatus.OK){
                        break ;
                    }
                }
            }
        }finally{
            queueManagelock.readLock().unlock() ;
        }

        // No subqueue exists yet; an OK result gives back the permit taken by the matching offer.
        if(pr == null){
            pr = PollResult.<CTX, T>empty() ;
        }else if(pr.status == PollResult.PollStatus.OK && sizeLimiter != null){
            sizeLimiter.release() ;
        }

        return pr ;
    }

    /**
     * Called by a subqueue when one of its messages has completed. Unless the subqueue is invalid, signals a data change
     * so that waiting pollers check again for messages.
     *
     * @param message  The completed message.
     * @param queue The subqueue the message belongs to.
     */
    void onTaskCompleted(final QueueMessage<CTX, T> message, final SingleFlushableQueue<CTX, T> queue) {
        queueManagelock.readLock().lock();
        try{
            // Messages of an invalidated subqueue finish without waking pollers, since that
            // subqueue can no longer hand anything out.
            if(queue.isInvalid()){
                return ;
            }
        }finally{
            queueManagelock.readLock().unlock();
        }

        dataAvailableLock.lock();
        try{
            pendingDataChangeSignal++ ;
            hasDataChanged.signalAll();
        }finally{
            dataAvailableLock.unlock() ;
        }
    }

    @Override
    public boolean awaitCompleteConsumption(final long timeout, TimeUnit unit) throws InterruptedException {
        if(unit == null){
            Preconditions.checkArgument(timeout <= 0, " Time unit must be not null if a duration is specified");
            unit = TimeUnit.MILLISECONDS ;
        }
        // Throws IllegalStateException before shutdown, because more offers could still arrive.
        Preconditions.checkState(isShutdown, "This instance must be shutdown prior to test for its exhaustion");

        // A zero timeout checks exhaustion once without waiting.
        if(timeout == 0){
            return areAllQueuesExhausted() ;
        }else{
            long wait = (timeout < 0)? Long.MAX_VALUE : timeout ;
            while(wait > 0){
                if(areAllQueuesExhausted()){
                    return true ;
                }

                try{
                    // The signal counted by shutdown may be consumed here at once, so the loop can
                    // run several times before it actually waits.
                    wait = awaitDataChange(wait, unit) ;
                }catch(final TimeoutException exc){
                    return false ;
                }
            }

            return wait > 0 ;
        }
    }

    /**
     * A subqueue counts as exhausted when invalid or when nothing waits, nothing is in process and
     * no flush is running; with no subqueues at all the result is true.
     */
    private boolean areAllQueuesExhausted() {
        queueManagelock.readLock().lock();
        try{
            if(anonymousQueue != null){
                if(!anonymousQueue.isExhausted()){
                    return false;
                }
            }

            if(namedQueues != null){
                for(final SingleFlushableQueue<CTX, T> queue: namedQueues.values()){
                    if(!queue.isExhausted()){
                        return false ;
                    }
                }
            }
        }finally{
            queueManagelock.readLock().unlock() ;
        }

        return true ;
    }

    @Override
    public void shutdown() {
        dataAvailableLock.lock() ;
        try{
            LoggerWrapper logger = LoggerWrapper.getLogger(this.getClass()) ;

            // At debug level, logs each frame of the calling stack, prefixed with the owner's
            // name, to show who triggered the shutdown.
            if(logger.isDebugEnabled()){
                for(final StackTraceElement stk: Thread.currentThread().getStackTrace()){
                    logger.debug(owner.getName() + "Shutdown: " + stk) ;
                }
            }

            // Set while holding dataAvailableLock and followed by a counted signal, so each
            // waiting poller wakes and rechecks with shutdown visible.
            isShutdown = true ;

            pendingDataChangeSignal++ ;
            hasDataChanged.signalAll() ;
        }finally{
            dataAvailableLock.unlock() ;
        }
    }

    @Override
    public boolean isShuttingDown() {
        return isShutdown ;
    }

    @Override
    public String toString() {
        // Produces for example {shutdown: false, anonymous: null, named: [a: {...}]}, each
        // subqueue rendered by its own toString.
        queueManagelock.readLock().lock();
        final StringBuilder sb = new StringBuilder() ;

        try{
            sb.append("{shutdown: ").append(isShutdown) ;
            sb.append(", anonymous: ").append(anonymousQueue) ;
            sb.append(", named: [") ;

            if(namedQueues != null){
                Joiner.on(", ").withKeyValueSeparator(": ").appendTo(sb, namedQueues) ;
            }
        }finally{
            queueManagelock.readLock().unlock() ;
        }

        return sb.append("]}").toString();
    }
}
