package com.dalvaza.papi.framework.connectors.event;

/**
 * Query to search events
 * @see QueryBuilder
 */
public interface Query<E extends Event> {
	
	/**
	 * Find events based on given filters
	 * 
	 * @return an iterable on fetched events
	 */
	Iterable<E> get();

}
