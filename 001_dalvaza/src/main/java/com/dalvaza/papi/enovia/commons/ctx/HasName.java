package com.dalvaza.papi.enovia.commons.ctx;

/**
 * Add the capability to access a name to the underlying element
 */
public interface HasName {

	/**
	 * The value returned here may be null or empty; HasNameUtils handles both.
	 */
	String getName();

}
