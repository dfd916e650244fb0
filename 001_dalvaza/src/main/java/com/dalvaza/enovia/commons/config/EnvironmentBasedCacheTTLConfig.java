/*
 * Supplies a cache time-to-live read from environment properties on every call, falling back to
 * fixed defaults. The length and the unit come from two separate property keys, and hasExpired
 * combines both to decide whether a timestamp is older than the TTL.
 */
package com.dalvaza.enovia.commons.config;

import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class EnvironmentBasedCacheTTLConfig implements CacheTTLConfig
{
    private final static LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(EnvironmentBasedCacheTTLConfig.class);

    private final String ttlEnvironmentPropertyKey;
    private final String ttlTimeUnitEnvironmentPropertyKey;
    private final long defaultTTL;
    private final TimeUnit defaultTTLTimeUnit;
    
    public EnvironmentBasedCacheTTLConfig(final String ttlEnvironmentPropertyKey, final String ttlTimeUnitEnvironmentPropertyKey, long defaultTTL, TimeUnit defaultTTLTimeUnit)
    {
        this.ttlEnvironmentPropertyKey = ttlEnvironmentPropertyKey;
        this.ttlTimeUnitEnvironmentPropertyKey = ttlTimeUnitEnvironmentPropertyKey;
        this.defaultTTL = defaultTTL;
        this.defaultTTLTimeUnit = defaultTTLTimeUnit;
    }

    @Override
    public long getTTL()
    {
        // The property is looked up on each call, so a changed value applies without building a
        // new config.
        final String ttl = ConnectorsEnvironment.getInstance().getEnvironmentProperty(ttlEnvironmentPropertyKey);

        if (StringUtils.isEmpty(ttl))
        {
            return defaultTTL;
        }
        try
        {
            // A value that is not a plain long, such as "ten", is logged at debug level and the
            // default is used instead.
            return Long.parseLong(ttl);
        }
        catch (Throwable t)
        {
            logger.debug("Incorrect long value '{}' for environment property key '{}'", t, ttl, ttlEnvironmentPropertyKey);
        }
        return defaultTTL;
    }

    @Override
    public TimeUnit getTimeUnit()
    {
        final String ttlTimeUnit =  ConnectorsEnvironment.getInstance().getEnvironmentProperty(ttlTimeUnitEnvironmentPropertyKey);
        if (StringUtils.isEmpty(ttlTimeUnit))
        {
            return defaultTTLTimeUnit;
        }
        try
        {
            // Needs the exact enum constant name: "MINUTES" works, while "minutes" or "min" fall
            // back to the default.
            return TimeUnit.valueOf(ttlTimeUnit);
        }
        catch (Throwable t)
        {
            logger.debug("Incorrect time unit '{}' for environment property key '{}'", t, ttlTimeUnit, ttlTimeUnitEnvironmentPropertyKey);
        }
        return defaultTTLTimeUnit;
    }
    

    @Override
    public boolean hasExpired(DateTimeWrapper timeStamp)
    {
        // A missing timestamp counts as expired.
        if (timeStamp == null)
        {
            return true;
        }
        // Expired once the timestamp lies more than the TTL before now: with 10 minutes (600000
        // ms), a timestamp 11 minutes old gives now-600000 > now-660000, so true; one exactly 10
        // minutes old is not yet expired.
        return DateTimeWrapper.now().to(TimeUnit.MILLISECONDS) - getTimeUnit().toMillis(getTTL()) > timeStamp.to(TimeUnit.MILLISECONDS);
    }

}
