/*
 * Exposes the product version as one public static string constant for other code to read.
 */
package com.dalvaza.papi.enovia.commons;

public class Version {
    public static final String productVersion = "V6R2019x.FD06.V5";
}
