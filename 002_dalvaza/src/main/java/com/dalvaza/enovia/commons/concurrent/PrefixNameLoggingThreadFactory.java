/*
 * Extends the prefix-naming thread factory so that a throwable escaping a thread is reported
 * through the supplied logger as an error tagged with that thread's name.
 */
package com.dalvaza.enovia.commons.concurrent;

import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Preconditions;

public class PrefixNameLoggingThreadFactory extends PrefixNameThreadFactory {
    protected final LoggerWrapper logger;

    public PrefixNameLoggingThreadFactory(String namePrefix,
            LoggerWrapper logger) {
        super(namePrefix);
        // The logger is used on every uncaught exception, so a null one is rejected here instead
        // of failing later.
        Preconditions.checkArgument(logger != null, "A valid logger must be provided");
        this.logger = logger;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        logger.error("Error in thread: "+ t.getName(), e);
    }
}
