package com.dalvaza.papi.framework.connectors.event;

/**
 * Component to build and emit error event
 *
 */
public interface ErrorEventBuilder extends EventBuilder<ErrorEvent, ErrorEventBuilder> {

	/**
	 * Add new error
	 *
	 * @param errorMessage the message associated to the error
	 * @param error the backtrace error on which the exception was raised
	 * @return a builder to add something on the error
	 */
	ErrorEventBuilder addError(String errorMessage, Throwable error);

	/**
	 * Add new error
	 *
	 * @param errorMessage the message associated to the error
	 * @return a builder to add something on the error
	 */
	ErrorEventBuilder addError(String errorMessage);
	
}
