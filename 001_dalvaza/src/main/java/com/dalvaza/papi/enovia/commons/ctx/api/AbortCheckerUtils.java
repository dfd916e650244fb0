package com.dalvaza.papi.enovia.commons.ctx.api;

/**
 * A class that provides AbortChecker utility constants and static methods
 */
public final class AbortCheckerUtils {

	private AbortCheckerUtils() {}

	/**
	 * an {@link AbortChecker} that is never aborting
	 */
	public static final AbortChecker NO_ABORT_CHECKER = new AbortChecker() {
		@Override
		public boolean isScanAborting() {
			return false;
		}

		@Override
		public void abortScan(final String message) {}
		@Override
		public void abortScan(final String message, final Throwable t) {}
	};

	/**
	 * return <code>NO_ABORT_CHECKER</code> if passed argument is null. Otherwise,
	 * simply return its argument.
	 *
	 * <br><br>This helper avoids some conditionnal test in the consumer code.
	 *
	 * @param abortChecker
	 * @return an {@link AbortChecker} non null.
	 */
	public static final AbortChecker orEmptyAbortChecker(final AbortChecker abortChecker) {
		// Lets callers use the result without null checks.
		if (abortChecker == null) {
			return NO_ABORT_CHECKER;
		}
		return abortChecker;
	}

}
