package com.dalvaza.papi.enovia.commons.utils;

import java.util.Date;

/**
 * {@link ENOVIADateTimeFactory} create instance of {@link ENOVIADateTime} object from ENOVIA string date
 * or from a {@link DateTimeWrapper} object or from a {@link Date} object.
 */
public interface ENOVIADateTimeFactory {

    /**
     * Parse a ENOVIA string date time to a new instance of <code>ENOVIADateTime</code>
     * @param enoviaString the ENOVIA date time string
     * @return a new instance of <code>ENOVIADateTime</code>
     */
    ENOVIADateTime parseFromEnoviaString(String enoviaString);

    /**
     * Create a new <code>ENOVIADateTime</code> from a {@link Date} object
     * @param date the jdk specific date time object
     * @return a new instance of <code>ENOVIADateTime</code>
     */
    ENOVIADateTime fromDateTime(Date date) throws Exception;

    /**
     * Create a new <code>ENOVIADateTime</code> from a {@link DateTimeWrapper} object
     * @param dateTime the date time wrapper object
     * @return a new instance of <code>ENOVIADateTime</code>
     */
    ENOVIADateTime fromDateTime(DateTimeWrapper dateTime);

    /**
     * Get the ENOVIA date time format
     * @return the ENOVIA date time format
     */
    String getEnoviaDateTimeFormat();

    /**
     * Get the CloudView date time format
     * @return the CloudView date time format
     */
    String getCloudViewDateTimeFormat();

}
