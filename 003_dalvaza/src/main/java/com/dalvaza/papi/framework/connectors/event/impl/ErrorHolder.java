package com.dalvaza.papi.framework.connectors.event.impl;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

/**
 * One error of an error event: its message and, when there was one, the stack trace of its cause.
 */
public class ErrorHolder implements Serializable {

	/**
	 * The cause is kept as text, so the holder serializes whatever the class of the cause.
	 */
	private static final long serialVersionUID = 1L;

	private final String message;
	private final String stackTrace;

	public ErrorHolder(String message, Throwable error) {
		this.message = message;
		// The stack trace stays null when no cause was given.
		if (error != null) {
			StringWriter writer = new StringWriter();
			error.printStackTrace(new PrintWriter(writer));
			this.stackTrace = writer.toString();
		} else {
			this.stackTrace = null;
		}
	}

	public String getMessage() {
		return message;
	}

	public String getStackTrace() {
		return stackTrace;
	}
}
