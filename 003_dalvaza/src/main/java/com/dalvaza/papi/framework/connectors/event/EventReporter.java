package com.dalvaza.papi.framework.connectors.event;

/**
 * Entry point to report events (messages and errors) met during a scan, so that they can be retrieved later.
 */
public interface EventReporter {
	
	/**
	 * Get a message builder to emit a message for future handling of events
	 *
	 * @return the builder
	 */
	MessageEventBuilder messageEventBuilder();
	
	/**
	 * Get an error builder to emit a error for future handling of errors
	 *
	 * @return the builder
	 */
	ErrorEventBuilder errorEventBuilder();
	
}
