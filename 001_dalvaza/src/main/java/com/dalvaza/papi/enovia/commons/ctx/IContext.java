package com.dalvaza.papi.enovia.commons.ctx;

import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;

/**
 * A context gives access to the local and distant properties of the
 * Connector.
 *
 * Every context shall be provided with all the required properties
 * (aka local and configuration)
 * @param <C> the DTO of the connector
 * @param <Q> the DTO of the query sent to the repository
 */
public interface IContext<C, Q> extends HasTimestamp {

	/**
	 * Returns a logger for the given class.
	 */
	LoggerWrapper getLogger(Class<?> clazz);

	/**
	 * the name of the underlying Export Connector
	 */
	String getConnectorName();
}
