package com.dalvaza.papi.enovia.commons.ctx.api;

/**
 *
 * This is designed to check for an abortion state.
 *
 * We can abort the scan with some description message.
 *
 * @see Interruptible
 */
public interface AbortChecker {

	/**
	 * True once the scan should stop.
	 */
	boolean isScanAborting();

	void abortScan(String message);

	void abortScan(String message, Throwable t);
}
