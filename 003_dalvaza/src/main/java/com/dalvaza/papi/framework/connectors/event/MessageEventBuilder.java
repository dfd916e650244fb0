package com.dalvaza.papi.framework.connectors.event;

/**
 * Component to build and emit message event
 *
 */
public interface MessageEventBuilder extends EventBuilder<MessageEvent, MessageEventBuilder> {
	
	/**
	 * Define message for this message event
	 *
	 * @param message
	 * @return the builder modified for chaining
	 */
	MessageEventBuilder withMessage(String message);

}
