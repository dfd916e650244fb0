/*
 * Gives access to the string form of a connector configuration object without linking against its
 * class: the class is looked up by name at construction and its toString is called through
 * reflection. The reflective method handle is looked up once per wrapper, on first use, behind a
 * lock, then reused.
 */
package com.dalvaza.enovia.commons.config;

import java.lang.reflect.Method;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DocumentURI {

    private final Lock lock = new ReentrantLock();
    private final Object currentConfig;
    private final Class<?> documentUriClass;
    private DocumentURIImpl instance = null;

    
    /**
     * Creates the helper only on first call; the lock keeps concurrent callers from each building
     * one.
     */
    private DocumentURIImpl getInstance() {

        lock.lock();
        try {
            if (this.instance == null) {
                this.instance = new DocumentURIImpl();
            }
            return this.instance;
        } finally {
            lock.unlock();
        }

    }

    public DocumentURI (Object currentConfig) {
        try {
            // Any failure to find the class, such as it being absent from the classpath, is
            // rethrown unchecked, so construction fails.
            documentUriClass = Class.forName("com.dalvaza.codelibrary.connector.enovia.config.EnoviaConnectorAdvancedConfig$DocumentURI");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        
        // isInstance is false for null, so a null config is rejected here as well.
        if (!documentUriClass.isInstance(currentConfig)) {
            throw new IllegalArgumentException("" + currentConfig + " must be instance of com.dalvaza.codelibrary.connector.enovia.config.EnoviaConnectorAdvancedConfig$DocumentURI");
        }
        this.currentConfig = currentConfig;
    }

    public String toString() {
        return this.getInstance().toString(this.currentConfig);

    }

    private class DocumentURIImpl {
        private final Method toStringMethod;

        public DocumentURIImpl() {
            try {
                // Resolves the public no-argument toString of the looked-up class; reflective
                // failures here and in the call below come out as RuntimeException.
                toStringMethod = documentUriClass.getMethod("toString");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public String toString (Object currentConfig) {
            String result;
            try {
                result = (String) toStringMethod.invoke(currentConfig);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return result;
        }
    }
}
