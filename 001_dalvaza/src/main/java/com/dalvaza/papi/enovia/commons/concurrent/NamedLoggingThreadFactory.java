package com.dalvaza.papi.enovia.commons.concurrent;

import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;

/**
 * equivalent to {@link NamedThreadFactory} but also add a {@link Thread.UncaughtExceptionHandler}
 * to the thread.
 * The {@link Thread.UncaughtExceptionHandler} simply print an error message to logger.error
 */
public class NamedLoggingThreadFactory extends NamedThreadFactory {

	protected final LoggerWrapper logger;

	/**
	 *
	 * @param prefix the thread prefix name
	 * @param daemon boolean defining if the threads are daemon or not
	 * @param logger the logger used if an Exception occurs when running the
	 * runnable.
	 */
	public NamedLoggingThreadFactory(final String prefix, final boolean daemon, final LoggerWrapper logger) {
		super(prefix, daemon);
		this.logger = logger;
	}

	@Override
	public Thread newThread(final Runnable r) {
		final Thread t = super.newThread(r);
		// The handler is set on every thread, so an exception escaping the runnable is logged here
		// instead of only going to the default handler.
		t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){

			@Override
			public void uncaughtException(final Thread t, final Throwable e) {
				// Logs through the logger given at construction; the thread parameter is not used.
				logger.error("Uncaught error", e);
			}
		});
		return t;
	}

}
