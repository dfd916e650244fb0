package com.dalvaza.papi.framework.connectors.event;

import com.dalvaza.papi.framework.connectors.event.impl.ErrorHolder;

import java.util.List;

/**
 * An event that reports errors: the errors added to it and how many times it failed.
 */
public interface ErrorEvent extends Event {

	List<ErrorHolder> getErrors();

	/**
	 * The number of times the event failed, counted apart from the size of getErrors.
	 */
	int getFailureCount();
}
