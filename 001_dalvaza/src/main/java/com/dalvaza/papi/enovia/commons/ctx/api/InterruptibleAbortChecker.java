/*
 * Combines an Interruptible flag with a wrapped AbortChecker: the scan counts as aborting when
 * either one reports it, and aborting sets the interrupt flag before passing the message to the
 * wrapped checker.
 */
package com.dalvaza.papi.enovia.commons.ctx.api;

/**
 * An Interruptible AbortChecker
 */
public class InterruptibleAbortChecker implements AbortChecker {

	private final Interruptible interruptible;

	private final AbortChecker abortChecker;

	public InterruptibleAbortChecker(final Interruptible interruptible, final AbortChecker abortChecker) {
		this.interruptible = interruptible;
		this.abortChecker = abortChecker;
	}

	@Override
	public boolean isScanAborting() {
		// Short-circuits, so the wrapped checker is asked only when the interrupt flag is not set.
		return interruptible.isInterrupted() || abortChecker.isScanAborting();
	}

	@Override
	public void abortScan(final String message) {
		interruptible.interrupt();
		abortChecker.abortScan(message);
	}

	@Override
	public void abortScan(final String message, final Throwable t) {
		interruptible.interrupt();
		abortChecker.abortScan(message, t);
	}

}
