package com.dalvaza.papi.enovia.commons.ctx;

/**
 * Add the capability to access an ID to the underlying element
 */
public interface HasId {

	/**
	 * The value returned here is what HasIdUtils functions and predicates read.
	 */
	String getId();

}
