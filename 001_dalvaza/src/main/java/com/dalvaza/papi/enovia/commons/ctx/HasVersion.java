package com.dalvaza.papi.enovia.commons.ctx;

/**
 * Add the capability to access a version to the underlying element
 */
public interface HasVersion {

	/**
	 * Versions compare by their number through ComparableVersion.
	 */
	ComparableVersion getVersion();

}
