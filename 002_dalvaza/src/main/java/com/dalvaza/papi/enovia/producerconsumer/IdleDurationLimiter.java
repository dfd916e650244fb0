/*
 * Lets callers check, reset and test an idle-duration limit.
 */
package com.dalvaza.papi.enovia.producerconsumer;

public interface IdleDurationLimiter {

    public boolean isLimiterEnabled();
    public void resetIdler();
    public boolean hasBeenIdleForTooLong();

}
