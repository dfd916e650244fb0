/*
 * Retry settings: whether retrying is on, plus a retry limit and an error limit.
 */
package com.dalvaza.papi.enovia.commons.ctx.api;

public interface HasRetryOnError {
    boolean getEnabled();
    int getMaxRetry();
    int getMaxError();
}
