package com.dalvaza.papi.enovia.commons.item;

/**
 * A push status for a pushed {@link Item} object.
 * 
 * 
 *
 */
public enum ItemPushStatus {

	/**
	 * ERROR is a returned status, separate from the exceptions the push methods can throw.
	 */
	ADDED, UPDATED, SKIPPED, ERROR
	
}
