package com.dalvaza.papi.enovia.commons.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger wrapper around SLF4J
 */
public class Slf4jLoggerWrapper extends LoggerWrapper {

	/**
	 * Underlying SLF4J logger
	 */
	private final Logger sl4jLogger;
	
	/**
	 * Verbose mode flag, when set to TRUE, verbose mode is
	 * enabled as soon as INFO logging is enabled
	 */
	private final boolean verbose;


	/**
	 * Create a wrapper around SLF4J logger
	 *
	 * @param aSl4jLogger SLF4J logger to wrap
	 * @param aIsVerbose whether verbose mode is requested or not
	 * @param aAnchorClazz an arbitrary class to anchor the future logger to
	 */
	public Slf4jLoggerWrapper(Logger aSl4jLogger, boolean aIsVerbose, Class<?> aAnchorClazz) {
		// The prefix passes as null here, so messages from this wrapper carry no prefix.
		super(aAnchorClazz, null);
		this.sl4jLogger = aSl4jLogger;
		this.verbose = aIsVerbose;
	}

	/**
	 * Create a wrapper around SLF4J logger
	 *
	 * @param aMessagePrefix optional message prefix to prepend log messages with
	 * @param aSl4jLogger SLF4J logger to wrap
	 * @param aIsVerbose whether verbose mode is requested or not
	 * @param aAnchorClazz an arbitrary class to anchor the future logger to
	 */
	public Slf4jLoggerWrapper(String aMessagePrefix, Logger aSl4jLogger, boolean aIsVerbose, Class<?> aAnchorClazz) {
		super(aAnchorClazz, aMessagePrefix);
		this.sl4jLogger = aSl4jLogger;
		this.verbose = aIsVerbose;
	}

	/**
	 * Check if verbose mode is enabled
	 * @return TRUE if verbose mode is enabled
	 */
	@Override
	public boolean isVerboseEnabled() {
		// Verbose is on when the flag is set and INFO is enabled, or whenever DEBUG is enabled,
		// even with the flag off.
		return (verbose && isInfoEnabled()) ||
			(sl4jLogger != null && sl4jLogger.isDebugEnabled());
	}

	/**
	 * Fork the logger to associate it with a different anchor class 
	 * @param aClazz the class to use as the anchor class for the forked logger
	 */
	@Override
	public Slf4jLoggerWrapper fork(Class<?> aClazz) {
		// A forked wrapper keeps the same SLF4J logger when one is set; only a wrapper without one
		// gets a fresh logger named after the new anchor class.
		if (sl4jLogger != null) {
			return new Slf4jLoggerWrapper(this.messagePrefix, this.sl4jLogger, this.verbose, aClazz);
		} else {
			return new Slf4jLoggerWrapper(this.messagePrefix, LoggerFactory.getLogger(aClazz), this.verbose, aClazz);			
		}
	}

	/**
	 * Whether TRACE logging is enabled or not
	 * @return TRUE if TRACE logging is enabled
	 */
	@Override
	public boolean isTraceEnabled() { 
		// A null SLF4J logger makes every level report disabled, and the log methods below then do
		// nothing.
		return sl4jLogger != null && sl4jLogger.isTraceEnabled();
	};

	/**
	 * Whether DEBUG logging is enabled or not
	 * @return TRUE if DEBUG logging if enabled
	 */
	@Override
	public boolean isDebugEnabled() { 
		return sl4jLogger != null && sl4jLogger.isDebugEnabled();
	};

	/**
	 * Whether INFO logging is enabled or not
	 * @return TRUE if INFO logging is enabled
	 */
	@Override
	public boolean isInfoEnabled() { 
		return sl4jLogger != null && sl4jLogger.isInfoEnabled();
	};

	/**
	 * Whether WARN logging is enabled or not
	 * @return TRUE if WARN logging is enabled
	 */
	@Override
	public boolean isWarnEnabled() { 
		return sl4jLogger != null && sl4jLogger.isWarnEnabled();
	};

	/**
	 * Whether ERROR logging is enabled or not
	 * @return TRUE if ERROR logging is enabled
	 */
	@Override
	public boolean isErrorEnabled() { 
		return sl4jLogger != null && sl4jLogger.isErrorEnabled();
	};
	
	/**
	 * Invoke TRACE logging with arguments and an optional Throwable
	 *
	 * @param aMessage log message
	 * @param aArguments message arguments
	 * @param aThrowable optional Throwable
	 */
	@Override
	protected void logTrace(String aMessage, Object[] aArguments, Throwable aThrowable) {
		if (sl4jLogger != null) {
			if (aThrowable == null) {
				// An empty argument list takes the single-string call, so a message holding a
				// literal '{}' is not read as a placeholder.
				if (isEmpty(aArguments)) {
					sl4jLogger.trace(aMessage);
				} else {
					// Arguments go to SLF4J unformatted, so '{}' placeholders are filled by SLF4J
					// itself.
					sl4jLogger.trace(aMessage, aArguments);
				}
			} else {
				if (isEmpty(aArguments)) {
					sl4jLogger.trace(aMessage, aThrowable);
				} else {
					// With both arguments and a throwable, the message is formatted first through
					// buildMessage so the throwable is passed in its own argument and is not taken
					// as a placeholder value.
					sl4jLogger.trace(buildMessage(aMessage, aArguments), aThrowable);
				}
			}
		}
	}

	/**
	 * Invoke DEBUG logging with arguments and an optional Throwable
	 *
	 * @param aMessage log message
	 * @param aArguments message arguments
	 * @param aThrowable optional Throwable
	 */
	@Override
	protected void logDebug(String aMessage, Object[] aArguments, Throwable aThrowable) {
		if (sl4jLogger != null) {
			if (aThrowable == null) {
				if (isEmpty(aArguments)) {
					sl4jLogger.debug(aMessage);
				} else {
					sl4jLogger.debug(aMessage, aArguments);
				}
			} else {
				if (isEmpty(aArguments)) {
					sl4jLogger.debug(aMessage, aThrowable);
				} else {
					sl4jLogger.debug(buildMessage(aMessage, aArguments), aThrowable);
				}
			}
		}
	}

	/**
	 * Invoke INFO logging with arguments and an optional Throwable
	 *
	 * @param aMessage log message
	 * @param aArguments message arguments
	 * @param aThrowable optional Throwable
	 */
	@Override
	protected void logInfo(String aMessage, Object[] aArguments, Throwable aThrowable) {
		if (sl4jLogger != null) {
			if (aThrowable == null) {
				if (isEmpty(aArguments)) {
					sl4jLogger.info(aMessage);
				} else {
					sl4jLogger.info(aMessage, aArguments);
				}
			} else {
				if (isEmpty(aArguments)) {
					sl4jLogger.info(aMessage, aThrowable);
				} else {
					sl4jLogger.info(buildMessage(aMessage, aArguments), aThrowable);
				}
			}
		}
	}

	/**
	 * Invoke WARN logging with arguments and an optional Throwable
	 *
	 * @param aMessage log message
	 * @param aArguments message arguments
	 * @param aThrowable optional Throwable
	 */
	@Override
	protected void logWarn(String aMessage, Object[] aArguments, Throwable aThrowable) {
		if (sl4jLogger != null) {
			if (aThrowable == null) {
				if (isEmpty(aArguments)) {
					sl4jLogger.warn(aMessage);
				} else {
					sl4jLogger.warn(aMessage, aArguments);
				}
			} else {
				if (isEmpty(aArguments)) {
					sl4jLogger.warn(aMessage, aThrowable);
				} else {
					sl4jLogger.warn(buildMessage(aMessage, aArguments), aThrowable);
				}
			}
		}
	}

	/**
	 * Invoke ERROR logging with arguments and an optional Throwable
	 *
	 * @param aMessage log message
	 * @param aArguments message arguments
	 * @param aThrowable optional Throwable
	 */
	@Override
	protected void logError(String aMessage, Object[] aArguments, Throwable aThrowable) {
		if (sl4jLogger != null) {
			if (aThrowable == null) {
				if (isEmpty(aArguments)) {
					sl4jLogger.error(aMessage);
				} else {
					sl4jLogger.error(aMessage, aArguments);
				}
			} else {
				if (isEmpty(aArguments)) {
					sl4jLogger.error(aMessage, aThrowable);
				} else {
					sl4jLogger.error(buildMessage(aMessage, aArguments), aThrowable);
				}
			}
		}
	}
}
