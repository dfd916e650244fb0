package com.dalvaza.papi.enovia.commons.concurrent;

import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@link ThreadFactory} extension that produce named threads. The thread name can directly
 * be provided to the ThreadFactory by a {@link Runnable} that implements {@link NamedRunnable}.
 *
 * The underlying thread is named with following Format: <b>prefix</b>-<b>threadpoolnumber</b>-thread-[-<b>name</b> if runnable is Named]<b>threadnumber</b>
 *
 * <br><br>For unNamed Thread, the implementation is quite similar to the default thread factory of
 * {@link java.util.concurrent.Executors}. Otherwise, the name also contains the value given by
 * {@link NamedRunnable#getName()} of the provided {@link Runnable}.
 */
public class NamedThreadFactory implements ThreadFactory {

	private final static LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(NamedThreadFactory.class);

	/**
	 * Interface to describe a Runnable with a particular name
	 */
	public interface NamedRunnable extends Runnable {

		/**
		 * Give the name that matter to the underlying thread
		 * @return a non-null String that would be part of the name of the underlying thread
		 */
		String getName();
	}

	final static protected AtomicInteger poolNumber = new AtomicInteger(1);

	final protected ThreadGroup group;

	protected final AtomicInteger threadNumber = new AtomicInteger(1);

	final protected String namePrefix;

	protected final boolean isDaemon;


	/**
	 * Create a new ThreadFactory that produce thread according to the name prefix.
	 * Thread created by this ThreadFactory have the same behaviour than those created by
	 * the default thread factory except for the Runnable who implements {@link NamedRunnable}: the
	 * thread name contains the name provided by {@link NamedRunnable#getName()}.
	 */
	public NamedThreadFactory(final String namePrefix, final boolean isDaemon) {
		group = Thread.currentThread().getThreadGroup();
		// Each factory takes the next pool number once, so two factories with the same prefix
		// still yield distinct names, e.g. "io-1-thread-" and "io-2-thread-".
		this.namePrefix = new StringBuilder().append(namePrefix).append("-").append(poolNumber.getAndIncrement()).append("-thread-").toString();
		this.isDaemon = isDaemon;
	}

	@Override
	public Thread newThread(final Runnable r) {
		StringBuilder tName = new StringBuilder();
		// Only NamedRunnable contributes a name part; other runnables get just prefix plus
		// counter.
		if (r instanceof NamedRunnable) {
			final NamedRunnable nr = NamedRunnable.class.cast(r);
			tName.append(nr.getName());
			if (logger.isVerboseEnabled()) {
				logger.verbose("[{}] Creating a new thread with name '{}'", r.getClass().getSimpleName(), tName);
			}
			// An empty name from getName() is replaced so the name never has an empty segment
			// between dashes.
			if (tName.length() == 0) {
				tName.append("unnamed");
			}
		} else {
			if (logger.isVerboseEnabled()) {
				logger.verbose("[{}] Creating a new unnamed thread", r.getClass().getSimpleName());
			}
		}
		// The dash is added only when a name part exists, giving "io-1-thread-3" for plain
		// runnables and "io-1-thread--job3" for named ones.
		if (tName.length() != 0) {
			tName.insert(0, '-');
		}
		// The counter is per factory and starts at 1; it is taken after the name part, so numbers
		// rise in creation order.
		tName.insert(0, namePrefix).append(threadNumber.getAndIncrement());
		// A stack size of 0 lets the JVM pick its default stack size.
		final Thread t = new Thread(group, r, tName.toString(), 0L);
		if (logger.isVerboseEnabled()) {
			logger.verbose("New thread with name '{}' created (runnable toString()='{}')", tName, r.toString());
		}
		// Daemon flag and normal priority are forced because a new thread otherwise inherits them
		// from the thread calling newThread.
		t.setDaemon(isDaemon);
		if (t.getPriority() != Thread.NORM_PRIORITY) {
			t.setPriority(Thread.NORM_PRIORITY);
		}
		return t;
	}

}
