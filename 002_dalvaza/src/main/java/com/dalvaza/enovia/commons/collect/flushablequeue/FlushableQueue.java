package com.dalvaza.enovia.commons.collect.flushablequeue;

import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A queue of {@link RunnableInContext} messages, split into an "anonymous" subqueue and any number of named subqueues.
 * <p>A flush message is only handed out once the earlier messages of its subqueue have been handed out and those still
 * in process have completed. While a flush message is being executed, its subqueue hands out nothing else.</p>
 *
 * @param <CTX> Type of the context messages are executed in.
 * @param <T> Type of the offered messages.
 */
public interface FlushableQueue<CTX, T extends RunnableInContext<CTX>> {
    /**
     * Enqueues a non-flush message in the "anonymous" subqueue.
     *
     * @param message The message to enqueue.
     * @throws InterruptedException If interrupted while waiting for room in the queue.
     */
    void offer(T message) throws InterruptedException;

    /**
     * Enqueues a non-flush message in the given subqueue.
     *
     * @param message The message to enqueue.
     * @param queueName Name of the subqueue holding this message; {@code null} refers to the "anonymous" subqueue.
     * @throws InterruptedException If interrupted while waiting for room in the queue.
     */
    void offer(T message, String queueName) throws InterruptedException;

    /**
     * Enqueues a flush message in the "anonymous" subqueue.
     *
     * @param message The flush message to enqueue.
     * @throws InterruptedException If interrupted while waiting for room in the queue.
     */
    void offerFlush(T message) throws InterruptedException;

    /**
     * Enqueues a flush message in the given subqueue.
     *
     * @param message The flush message to enqueue.
     * @param queueName Name of the subqueue holding this message; {@code null} refers to the "anonymous" subqueue.
     * @throws InterruptedException If interrupted while waiting for room in the queue.
     */
    void offerFlush(T message, String queueName) throws InterruptedException;

    /**
     * Invalidates a subqueue: its remaining messages will no longer be handed out.
     *
     * @param queueName Name of the subqueue to invalidate; {@code null} refers to the "anonymous" subqueue.
     * @return {@code true} if the subqueue is now invalid, {@code false} if there is no such subqueue.
     */
    boolean invalidateQueue(String queueName);

    /**
     * Waits for the next message that can be handed out.
     *
     * @param timeout  Maximal time to wait. Zero does not wait, a negative value waits without limit.
     * @param unit Unit of {@code timeout}; may only be {@code null} if {@code timeout} is not positive.
     * @return The next available message.
     * @throws InterruptedException If the current thread is interrupted while waiting.
     * @throws TimeoutException If no message became available in time.
     * @throws NoSuchElementException If there is nothing left to poll.
     */
    CallableInContext<CTX, T> poll(final long timeout, final TimeUnit unit) throws InterruptedException, TimeoutException,
                                                                                   NoSuchElementException;

    /**
     * Returns the next message that can be handed out right now, without waiting.
     *
     * @return The next available message, or {@code null} if none can be handed out now.
     */
    CallableInContext<CTX, T> tryPoll();

    /**
     * Waits, after a {@link #shutdown() shutdown}, until every subqueue has been exhausted.
     *
     * @param timeout  Maximal time to wait. Zero does not wait, a negative value waits without limit.
     * @param unit Unit of {@code timeout}; may only be {@code null} if {@code timeout} is not positive.
     * @return {@code true} if every subqueue is exhausted, {@code false} if the time elapsed before.
     * @throws InterruptedException If the current thread is interrupted while waiting.
     */
    boolean awaitCompleteConsumption(final long timeout, final TimeUnit unit) throws InterruptedException;

    /**
     * Marks this queue as shut down: no more messages can be offered, remaining ones can still be polled.
     */
    void shutdown();

    /**
     * @return {@code true} if {@link #shutdown()} has been called.
     */
    boolean isShuttingDown();
}
