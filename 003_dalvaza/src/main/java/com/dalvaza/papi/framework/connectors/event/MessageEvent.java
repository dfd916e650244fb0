package com.dalvaza.papi.framework.connectors.event;

/**
 * Event that carries a plain message instead of errors.
 */
public interface MessageEvent extends Event {
	
	/**
	 * The event message
	 */
	String getMessage();

}
