/*
 * Supplies a cache time-to-live from two environment properties, one for the amount and one for
 * the TimeUnit name. When a property is empty or unparsable, the constructor defaults are used
 * instead. Both getters re-read the environment on every call, and hasExpired combines them to
 * compare a last-access time against now.
 */
package com.dalvaza.enovia.commons.config;

import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Environment properties based TTL configuration
 */
public class EnvironmentBasedCacheTTLConfig implements CacheTTLConfig {

	private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(EnvironmentBasedCacheTTLConfig.class);
	
	private final String ttlEnvironmentPropertyKey;
	
	private final String ttlTimeUnitEnvironmentPropertyKey;
	
	private final long defaultTTL;
	
	private final TimeUnit defaultTTLTimeUnit;
	
	public EnvironmentBasedCacheTTLConfig(final String ttlEnvironmentPropertyKey, final String ttlTimeUnitEnvironmentPropertyKey, final long defaultTTL, final TimeUnit defaultTTLTimeUnit) {
		this.ttlEnvironmentPropertyKey = ttlEnvironmentPropertyKey;
		this.ttlTimeUnitEnvironmentPropertyKey = ttlTimeUnitEnvironmentPropertyKey;
		this.defaultTTL = defaultTTL;
		this.defaultTTLTimeUnit = defaultTTLTimeUnit;
	}

	@Override
	public long getTTL() {
		// The property is read on each call, so a changed value takes effect without rebuilding
		// this object; null and "" both take the default branch.
		final String environmentProperty = ConnectorsEnvironment.getInstance().getEnvironmentProperty(ttlEnvironmentPropertyKey);
		if (StringUtils.isEmpty(environmentProperty)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Cache TTL value for '{}' is empty", ttlEnvironmentPropertyKey);
			}
			return defaultTTL;
		} else {
			try {
				if (logger.isDebugEnabled()) {
					logger.debug("Cache TTL value for '{}' is '{}'", ttlEnvironmentPropertyKey, environmentProperty);
				}
				// A parse failure, for example "5m" or "1.5", is logged at error level and yields
				// defaultTTL.
				return Long.parseLong(environmentProperty);
			} catch (final Throwable t) {
				logger.error("Incorrect long value '{}' for environment property key '{}'", t, environmentProperty, ttlEnvironmentPropertyKey);
				return defaultTTL;
			}
		}
	}

	@Override
	public TimeUnit getTimeUnit() {
		final String environmentProperty = ConnectorsEnvironment.getInstance().getEnvironmentProperty(ttlTimeUnitEnvironmentPropertyKey);
		if (StringUtils.isEmpty(environmentProperty)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Cache TTL value for '{}' is empty", ttlTimeUnitEnvironmentPropertyKey);
			}
			return defaultTTLTimeUnit;
		} else {
			try {
				if (logger.isDebugEnabled()) {
					logger.debug("Cache TTL value for '{}' is '{}'", ttlTimeUnitEnvironmentPropertyKey, environmentProperty);
				}
				// valueOf needs the exact enum constant name, so "SECONDS" works while "seconds"
				// or "s" falls back to defaultTTLTimeUnit.
				return TimeUnit.valueOf(environmentProperty);
			} catch (final Throwable t) {
				logger.error("Incorrect time unit '{}' for environment property key '{}'", t, environmentProperty, ttlTimeUnitEnvironmentPropertyKey);
				return defaultTTLTimeUnit;
			}
		}
	}

	@Override
	public boolean hasExpired(final DateTimeWrapper lastAccess) {
		// No recorded access counts as expired.
		if (lastAccess == null) {
			return true;
		} else {
			// The entry is expired when lastAccess is strictly older than now minus the TTL. With
			// a TTL of 5 MINUTES (300000 ms), an access 400000 ms ago is expired and one exactly
			// 300000 ms ago is not. toMillis saturates at Long.MAX_VALUE for very large TTLs.
			return (DateTimeWrapper.now().to(TimeUnit.MILLISECONDS) - getTimeUnit().toMillis(getTTL())) > lastAccess.to(TimeUnit.MILLISECONDS);
		}
	}

}
