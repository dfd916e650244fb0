package com.dalvaza.enovia.commons.concurrent;

import com.dalvaza.papi.enovia.commons.concurrent.NamedThreadFactory;

/**
 * A {@link NamedThreadFactory} whose threads hand their uncaught exceptions to this factory;
 * subclasses override {@link #uncaughtException(Thread, Throwable)} to report them.
 */
public class PrefixNameThreadFactory extends NamedThreadFactory implements Thread.UncaughtExceptionHandler {

    public PrefixNameThreadFactory(String namePrefix) {
        super(namePrefix);
    }

    @Override
    public Thread newThread(Runnable r) {
        final Thread t = super.newThread(r);
        // Every thread from this factory reports its uncaught exceptions here, so one override of
        // uncaughtException sees the failures of all of them.
        t.setUncaughtExceptionHandler(this);
        return t;
    }

    /**
     * By default the exception goes to the thread group, as for a thread without handler.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        group.uncaughtException(t, e);
    }
}
