package com.dalvaza.papi.enovia.commons.ctx.api;

/**
 * An interface that provides an interruption feature, independent of the
 * interrupted state of the current Thread.
 */
public interface Interruptible {

	/**
	 * Sets the interrupted state, which is independent of the current thread's interrupt flag.
	 */
	void interrupt();

	boolean isInterrupted();
}
