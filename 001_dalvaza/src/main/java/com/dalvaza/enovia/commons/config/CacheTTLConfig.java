/*
 * Contract for a cache time-to-live: its length, its unit, and an expiry test for timestamps.
 */
package com.dalvaza.enovia.commons.config;

import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;

import java.util.concurrent.TimeUnit;

public interface CacheTTLConfig
{
    long getTTL();

    TimeUnit getTimeUnit();

    boolean hasExpired(DateTimeWrapper timeStamp);
}
