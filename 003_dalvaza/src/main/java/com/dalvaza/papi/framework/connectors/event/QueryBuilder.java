package com.dalvaza.papi.framework.connectors.event;

/**
 * Error search API
 *
 */
public interface QueryBuilder<E extends Event> {
	
	/**
	 * Get all errors containing specified code
	 * 
	 * @param errorCode
	 * @return the builder instance on which current query has been executed
	 */
	QueryBuilder<E> addErrorCode(String errorCode);
	
	/**
	 * Get all errors which are linked to the provided component name
	 * 
	 * @param component
	 * @return the builder instance on which current query has been executed
	 */
	QueryBuilder<E> withComponentName(String component);
	
	/**
	 * Get errors created after provided timestamp
	 * 
	 * @param timestamp
	 * @return the builder instance on which current query has been executed
	 */
	QueryBuilder<E> afterTimeStamp(Long timestamp);
	
	/**
	 * Get errors created before provided timestamp
	 * 
	 * @param timestamp
	 * @return the builder instance on which current query has been executed
	 */
	QueryBuilder<E> beforeTimeStamp(Long timestamp);
	
	/**
	 * Get errors created between two timestamps
	 * 
	 * @param tsBefore
	 * @param tsAfter
	 * @return the builder instance on which current query has been executed
	 */
	QueryBuilder<E> betweenTimeStamps(Long tsBefore, Long tsAfter);
	
	/**
	 * Get all errors produced during current scan.
	 * 
	 * @return the builder instance on which current query has been executed
	 */
	QueryBuilder<E> duringCurrentScan();
	
	/**
	 * Get errors produced during last scan
	 * 
	 * @return the builder instance on which current query has been executed
	 */
	QueryBuilder<E> duringLastScan();
	
	/**
	 * Will only retrieve errors and remove messages from final list
	 * 
	 * @return the builder instance on which current query has been executed
	 */
	QueryBuilder<ErrorEvent> onlyErrors();
	
	/**
	 * Will only retrieve messages and remove errors from final list
	 * 
	 * @return the builder instance on which current query has been executed
	 */
	QueryBuilder<MessageEvent> onlyMessages();
	
	/**
	 * Build the query
	 * 
	 * @return the built query
	 */
	Query<E> build();

}
