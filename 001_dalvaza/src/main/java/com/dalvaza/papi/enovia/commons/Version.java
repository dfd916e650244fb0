package com.dalvaza.papi.enovia.commons;

/**
 * Holds the product version string as a compile-time constant.
 */
public class Version {

    /**
     * The version of the product.
     */
    public static final String productVersion = "V6R2024x.FD05.V2";

}
