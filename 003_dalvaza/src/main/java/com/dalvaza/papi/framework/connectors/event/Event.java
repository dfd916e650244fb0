package com.dalvaza.papi.framework.connectors.event;

import java.io.Serializable;
import java.util.Map;

/**
 * Event stored for later retrieval; sub contexts are kept serialized and rebuilt on each read, so
 * every read returns fresh deserialized objects.
 */
public interface Event extends Serializable {
	
	/**
	 * The event creation time, expressed in Milliseconds
	 */
	Long getCreationTimeStamp();
	
	/**
	 * The event last modification time, might be null, expressed in Milliseconds
	 */
	Long getModificationTimeStamp();
	
	/**
	 * The event code
	 */
	String getCode();
	
	/**
	 * The component in which the event is triggered
	 */
	String getComponentName();
	
	/**
	 * The event label, what happened exactly
	 */
	String getLabel();
	
	/**
	 * The Class#Method:line
	 */
	String getReportingCodePointer();
	
	/**
	 * An identifier which is linked to the event (a document id, etc.)
	 */
	String getIdentifier();
	
	/**
	 * Contexts associated with the event, grouped by type
	 */
	Map<Class<? extends Serializable>, Iterable<? extends Serializable>> getSubContexts();
	
	/**
	 * Get all sub contexts of provided type
	 * 
	 * @param type the type of sub context to retrieve
	 * @return an iterable
	 */
	<T extends Serializable> Iterable<T> getSubContexts(Class<T> type);

}
