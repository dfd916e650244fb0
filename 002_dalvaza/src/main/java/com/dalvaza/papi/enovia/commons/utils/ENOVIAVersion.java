/*
 * Maps each supported ENOVIA release to the jar file names its constant is built with, and returns
 * those names through getJarFileNames. Later releases list the same core jars plus extra ones,
 * with three names up to V6R2011, five from V6R2011x and six from V6R2013.
 */
package com.dalvaza.papi.enovia.commons.utils;

/**
 * ENOVIA Version enum to represent custom version of Enovia
 * 
 */
public enum ENOVIAVersion {
    V6R2009("eMatrixServletRMI.jar", "mx_axis.jar", "mx_jdom_1.0.jar"),
    V6R2010("eMatrixServletRMI.jar", "mx_axis.jar", "mx_jdom_1.0.jar"),
    V6R2010x("eMatrixServletRMI.jar", "mx_axis.jar", "mx_jdom_1.0.jar"),
    V6R2011("eMatrixServletRMI.jar", "mx_axis.jar", "mx_jdom_1.0.jar"),
    /**
     * From V6R2011x on, search_common.jar replaces mx_axis.jar, and FcsClient.jar and
     * m1jsystem.jar are added.
     */
    V6R2011x("eMatrixServletRMI.jar", "search_common.jar", "mx_jdom_1.0.jar", "FcsClient.jar", "m1jsystem.jar"),
    V6R2012("eMatrixServletRMI.jar", "search_common.jar", "mx_jdom_1.0.jar", "FcsClient.jar", "m1jsystem.jar"),
    V6R2012x("eMatrixServletRMI.jar", "search_common.jar", "mx_jdom_1.0.jar", "FcsClient.jar", "m1jsystem.jar"),
    /**
     * From V6R2013 on, enoviaKernel.jar is appended, and later constants list the same six names.
     */
    V6R2013("eMatrixServletRMI.jar", "search_common.jar", "mx_jdom_1.0.jar", "FcsClient.jar", "m1jsystem.jar", "enoviaKernel.jar"),
    V6R2013x("eMatrixServletRMI.jar", "search_common.jar", "mx_jdom_1.0.jar", "FcsClient.jar", "m1jsystem.jar", "enoviaKernel.jar"),
    V6R2014("eMatrixServletRMI.jar", "search_common.jar", "mx_jdom_1.0.jar", "FcsClient.jar", "m1jsystem.jar", "enoviaKernel.jar"),
    V6R2014x("eMatrixServletRMI.jar", "search_common.jar", "mx_jdom_1.0.jar", "FcsClient.jar", "m1jsystem.jar", "enoviaKernel.jar"),
    V6R2015("eMatrixServletRMI.jar", "search_common.jar", "mx_jdom_1.0.jar", "FcsClient.jar", "m1jsystem.jar", "enoviaKernel.jar"),
    V6R2015x("eMatrixServletRMI.jar", "search_common.jar", "mx_jdom_1.0.jar", "FcsClient.jar", "m1jsystem.jar", "enoviaKernel.jar"),
    V6R2016("eMatrixServletRMI.jar", "search_common.jar", "mx_jdom_1.0.jar", "FcsClient.jar", "m1jsystem.jar", "enoviaKernel.jar"),
    V6R2016x("eMatrixServletRMI.jar", "search_common.jar", "mx_jdom_1.0.jar", "FcsClient.jar", "m1jsystem.jar", "enoviaKernel.jar");

    private final String[] jarFiles;

    private ENOVIAVersion(String... jarFiles) {
        this.jarFiles = jarFiles;
    }

    /**
     * Return all jar files required for that ENOVIAVERSION, this will help to
     * load jars
     * 
     * @return the jar file names
     */
    public String[] getJarFileNames() {
        // Returns the stored array itself, not a copy, so writing into it changes the names every
        // later caller sees for that constant.
        return this.jarFiles;
    }
}
