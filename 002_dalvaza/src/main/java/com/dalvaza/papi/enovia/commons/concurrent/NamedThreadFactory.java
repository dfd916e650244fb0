package com.dalvaza.papi.enovia.commons.concurrent;

import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Like {@link java.util.concurrent.Executors#defaultThreadFactory()} but with patterned thread names of type<br/>
 * <b>[poolPrefix]-pool-[poolNumber]-thread-[-runnableName]-[threadNumber]</b>
 */
public class NamedThreadFactory implements ThreadFactory {
    
    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(NamedThreadFactory.class);
    protected static final AtomicInteger poolNumber = new AtomicInteger(1);
    protected final ThreadGroup group;
    protected final AtomicInteger threadNumber = new AtomicInteger(1);
    protected final String namePrefix;

    /**
     * @param poolName prefix to be used in thread names
     */
    public NamedThreadFactory(final String poolName) {
        final SecurityManager s = System.getSecurityManager();
        // Threads go into the security manager's group when one is installed, otherwise into the
        // group of the thread building the factory.
        group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
        // The pool number is shared by every factory in the JVM, so two factories with the same
        // pool name still give distinct prefixes, e.g. "etl-pool-1-thread-" and
        // "etl-pool-2-thread-".
        namePrefix = poolName + "-pool-" + poolNumber.getAndIncrement() + "-thread-";
    }

    @Override
    public Thread newThread(final Runnable r) {
        final StringBuilder builder = new StringBuilder();
        // First we get the Runnable name if provided
        if (r instanceof NamedRunnable) {
            builder.append(NamedRunnable.class.cast(r).getName());
            if (logger.isVerboseEnabled()) {
                logger.verbose("[{}] Creating a new thread with name '{}'", r.getClass().getSimpleName(), builder);
            }
            // A NamedRunnable with an empty name is labelled "unnamed", so its thread name never
            // has a doubled dash.
            if (builder.length() == 0) {
                builder.append("unnamed");
            }
        } else {
            if (logger.isVerboseEnabled()) {
                logger.verbose("[{}] Creating a new unnamed thread", r.getClass().getSimpleName());
            }
        }
        // The dash is added only when a name exists, so plain Runnables get "prefix-N" and named
        // ones "prefix-name-N".
        if (builder.length() != 0) {
            builder.insert(0, '-');
        }

        // Thread numbers start at 1 per factory, e.g. "etl-pool-1-thread-load-3" for the third
        // thread of a runnable named "load".
        builder.insert(0, namePrefix).append('-').append(threadNumber.getAndIncrement());

        // now create the thread
        final Thread t = new Thread(group, r, builder.toString(), 0);
        if (logger.isVerboseEnabled()) {
            logger.verbose("New thread with name '{}' created (runnable toString()='{}')", builder, r.toString());
        }
        // Daemon status and priority are inherited from the creating thread, so they are reset to
        // keep every thread non-daemon at normal priority.
        if (t.isDaemon()) {
            t.setDaemon(false);
        }
        if (t.getPriority() != Thread.NORM_PRIORITY) {
            t.setPriority(Thread.NORM_PRIORITY);
        }
        return t;
    }

    /**
     * A {@link Runnable} that also provides a name, used for this thread factory impl
     */
    public interface NamedRunnable extends Runnable {
        
        /** The name of this Runnable and the name of the thread (with pool and thread prefix) which will handle this Runnable */
        String getName();
    }
}
