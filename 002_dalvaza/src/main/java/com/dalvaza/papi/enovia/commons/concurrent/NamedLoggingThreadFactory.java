package com.dalvaza.papi.enovia.commons.concurrent;

import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;

/**
 * A {@link NamedThreadFactory} which logs uncaught exceptions.
 */
public class NamedLoggingThreadFactory extends NamedThreadFactory {

    /** Uncaught error will be logged using this logger */
    protected final LoggerWrapper logger;

    /**
     * @param poolName prefix to be used in thread names
     * @param logger Uncaught error will be logged using this logger
     */
    public NamedLoggingThreadFactory(final String poolName, final LoggerWrapper logger) {
        super(poolName);
        this.logger = logger;
    }

    @Override
    public Thread newThread(final Runnable r) {
        // The handler is set after the parent has named and configured the thread, so the name
        // pattern and non-daemon, normal-priority settings are kept.
        final Thread t = super.newThread(r);
        t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // The logger is the one given to the constructor; a null logger would fail here,
                // inside the dying thread.
                logger.error("Uncaught error", e);
            }
        });
        return t;
    }
}
