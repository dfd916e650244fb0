package com.dalvaza.papi.enovia.commons.utils;

/**
 * {@link ENOVIADateTime} handle the date time manipulation
 * for ENOVIA and CloudView
 */
public interface ENOVIADateTime extends Comparable<ENOVIADateTime> {

    /**
     * Return the timestamp in ENOVIA format
     * @return the timestamp in ENOVIA format
     */
    String toENOVIADateTime();

    /**
     * Return the timestamp in CloudView format
     * @return the timestamp in CloudView format
     */
    String toCloudViewDateTime();
    
    /**
     * Return the timestamp as a {@link DateTimeWrapper} object
     * @return the timestamp as a {@link DateTimeWrapper} object
     */
    DateTimeWrapper getDateTime();

    /**
     * Return the original date time string
     * @return the original date time string value 
     */
    String getOriginalDateTime();
    
    /**
     * Return the timestamp format in CloudView
     * @return the timestamp format in CloudView
     */
    String getCloudViewDateTimeFormat();
    
    /**
     * Check if an another instance of {@link ENOVIADateTime} is equals to the current instance 
     * @param another
     * @return
     */
    boolean equals(ENOVIADateTime another);
    
}
