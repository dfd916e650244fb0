package com.dalvaza.papi.enovia.commons.ctx;

/**
 * an exception thrown when the data does not match the expected version
 * or value.
 */
public class IncompatibleData extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param expected the expected version
	 * @param actual the actual version
	 */
	public IncompatibleData(final ComparableVersion expected, final ComparableVersion actual) {
		// Versions are printed through ComparableVersion.toString, so null prints as "null".
		super("Incompatible version, expected version: " + expected + ", actual version: " + actual);
	}

	public IncompatibleData(final String what, final String expected, final String actual) {
		super("Incompatible " + what + ", expected: " + expected + ", actual: " + actual);
	}


}
