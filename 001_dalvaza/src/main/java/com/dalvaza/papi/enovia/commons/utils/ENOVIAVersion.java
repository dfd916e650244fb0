/*
 * Enumerates supported releases, each carrying the jar file names that the environment checker
 * expects to find under its resolved library directory. The constants differ only in that list:
 * later constants carry longer lists, ranging from three to eight names. The enum's only behaviour
 * is handing that list back through getJarFileNames, so adding a release means adding one constant
 * with its full list of names.
 */
package com.dalvaza.papi.enovia.commons.utils;

/**
 * {@link ENOVIAVersion} defines all supported ENOVIA releases
 */
public enum ENOVIAVersion {
    
    
    /**
     * 
     * V6R2009
     */
    V6R2009("eMatrixServletRMI.jar", "mx_axis.jar", "mx_jdom_1.0.jar"),
    
    /**
     * 
     * V6R2010
     */
    V6R2010("eMatrixServletRMI.jar", "mx_axis.jar", "mx_jdom_1.0.jar"),
    
    /**
     * 
     * V6R2010x
     */
    V6R2010x("eMatrixServletRMI.jar", "mx_axis.jar", "mx_jdom_1.0.jar"),
    
    /**
     * 
     * V6R2011
     */
    V6R2011("eMatrixServletRMI.jar", "mx_axis.jar", "mx_jdom_1.0.jar"),

    /**
     * 
     * V6R2011x
     */
    V6R2011x("eMatrixServletRMI.jar", "search_common.jar", "mx_jdom_1.0.jar", "FcsClient.jar",
            "FcsClientLargeFile.jar", "m1jsystem.jar"),

    /**
     * 
     * V6R2012
     */
    V6R2012("eMatrixServletRMI.jar", "search_common.jar", "mx_jdom_1.0.jar", "FcsClient.jar",
            "FcsClientLargeFile.jar", "m1jsystem.jar"),

    /**
     * 
     * V6R2012x
     */
    V6R2012x("eMatrixServletRMI.jar", "search_common.jar", "mx_jdom_1.0.jar", "FcsClient.jar",
            "FcsClientLargeFile.jar", "m1jsystem.jar"),
    
    /**
     * 
     * V6R2013
     */
    V6R2013("eMatrixServletRMI.jar", "search_common.jar", "mx_jdom_1.0.jar", "FcsClient.jar",
            "FcsClientLargeFile.jar", "m1jsystem.jar", "enoviaKernel.jar"), 
            
    /**
     * 
     * V6R2013x
     */
    V6R2013x("eMatrixServletRMI.jar", "search_common.jar", "mx_jdom_1.0.jar", "FcsClient.jar",
            "FcsClientLargeFile.jar", "m1jsystem.jar", "enoviaKernel.jar"),

    /**
     * 
     * V6R2014
     */
    V6R2014("eMatrixServletRMI.jar", "search_common.jar", "mx_jdom_1.0.jar", "FcsClient.jar",
            "FcsClientLargeFile.jar", "m1jsystem.jar", "enoviaKernel.jar"),

    /**
     * 
     * V6R2014x
     */
    V6R2014x("eMatrixServletRMI.jar", "search_common.jar", "mx_jdom_1.0.jar", "FcsClient.jar",
            "FcsClientLargeFile.jar", "m1jsystem.jar", "enoviaKernel.jar"),

    /**
     * 
     * V6R2015
     */
    V6R2015("eMatrixServletRMI.jar", "search_common.jar", "mx_jdom_1.0.jar", "FcsClient.jar",
            "FcsClientLargeFile.jar", "m1jsystem.jar", "enoviaKernel.jar"),

    /**
     * 
     * V6R2015x
     */
    V6R2015x("eMatrixServletRMI.jar", "search_common.jar", "mx_jdom_1.0.jar", "FcsClient.jar",
            "FcsClientLargeFile.jar", "m1jsystem.jar", "enoviaKernel.jar", "FcsServer.jar"),

    /**
     * 
     * V6R2016
     */
    V6R2016("eMatrixServletRMI.jar", "search_common.jar", "mx_jdom_1.0.jar", "FcsClient.jar",
            "FcsClientLargeFile.jar", "m1jsystem.jar", "enoviaKernel.jar", "FcsServer.jar"),
    
    /**
     * 
     * V6R2016x
     */
    V6R2016x("eMatrixServletRMI.jar", "search_common.jar", "mx_jdom_1.0.jar", "FcsClient.jar",
            "FcsClientLargeFile.jar", "m1jsystem.jar", "enoviaKernel.jar", "FcsServer.jar");

    
    /**
     * Jar base names with no directory part. They are compared by exact, case-sensitive string
     * equality against the names found on disk.
     */
    private final String[] jarFiles;
    
    
    /**
     * Varargs lets each constant list its names inline. The order given here is the order in which
     * missing names are later reported.
     */
    ENOVIAVersion(String ... jarFiles) {
        this.jarFiles = jarFiles;
    }
    
    /**
     * Get the list of Jar file names for each release
     * @return the list of Jar file names for each release
     */
    public String[] getJarFileNames() {
        // Returns the stored array itself, not a copy, so a caller that writes into it changes the
        // list that every later caller of this constant sees. Treat the array as read-only.
        return jarFiles;
    }

}
