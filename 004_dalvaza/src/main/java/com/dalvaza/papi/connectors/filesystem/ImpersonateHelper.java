package com.dalvaza.papi.connectors.filesystem;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Impersonate helper.
 */
public class ImpersonateHelper {
    /** Windows impersonate native API. */
    protected Impersonate impersonate;
    /** Impersonate API usage lock. */
    protected ReentrantLock impersonateLock;


    /**
     * Impersonate helper.
     * @param impersonate an impersonate config
     */
    public ImpersonateHelper(final ImpersonateConfig impersonate) {
        // A null config leaves impersonation disabled, and then start, end and close do nothing.
        if (impersonate != null) {
            try {
                this.impersonate = new Impersonate(impersonate);                
                impersonateLock = new ReentrantLock();
            } catch (Exception e) {
                // Wraps the checked failure so callers of the constructor need not declare it;
                // only the message is kept.
                throw new RuntimeException(e.getMessage());
            }
        }
    }
    
    
    /**
     * Start impersonate stuff.
     */
    protected void start() {
        if (impersonate != null) {
            // The lock is taken before impersonating, so only one thread runs under the
            // impersonated identity at a time. Every start must be paired with end on the same
            // thread, or the lock stays held.
            impersonateLock.lock();
            impersonate.impersonate();
        }
    }
    
    
    /**
     * End impersonate stuff.
     */
    protected void end() {
        if (impersonate != null) {
            // Revert happens before unlock, so the next thread does not start while this one is
            // still impersonating.
            impersonate.revert();
            impersonateLock.unlock();
        }
    }
    
    
    /**
     * Close the impersonate stuff.
     */
    protected void close() {
        if (impersonate != null) {
            try {
                impersonate.logoff();
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage());
            }
            // Clearing the field disables start, end and enabled, so close is idempotent.
            impersonate = null;
        }
    }
    
    
    /**
     * return true if impersonate API use available.
     * @return a boolean
     */
    protected boolean enabled() {
        return impersonate != null;
    }
}
