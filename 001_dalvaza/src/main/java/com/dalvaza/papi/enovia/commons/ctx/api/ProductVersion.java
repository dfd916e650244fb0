package com.dalvaza.papi.enovia.commons.ctx.api;

/**
 * A class could expose this {@link ProductVersion} object
 * that provide some description of the product
 */
public interface ProductVersion<V extends ProductVersion<V>> extends Comparable<V> {

	/**
	 * Returns the product version text.
	 */
	String getProductVersion();

}
