package com.dalvaza.papi.enovia.commons.ctx;

/**
 * Interface to describe the elements with a timestamp attribute as a long value
 *
 * <br><br> It is extended by {@link IContext} that hold the time reference
 * of the referenced connector
 */
public interface HasTimestamp {

	/**
	 * return the start time.
	 * @return time in millis
	 */
	long startTime();

}
