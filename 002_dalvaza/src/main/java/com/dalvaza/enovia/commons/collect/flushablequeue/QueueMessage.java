package com.dalvaza.enovia.commons.collect.flushablequeue;

/**
 * A {@link Runnable} message tagged with an {@link Enum} message type.
 */
public interface QueueMessage<T extends Enum<T>> extends Runnable {

    /**
     * {@link Enum} value giving the type of this message.
     */
    public T getMessageType();

    /**
     * {@link Class} of the {@link Enum} message type.
     */
    public Class<T> getMessageClassType();

}
