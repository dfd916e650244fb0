/*
 * Wraps a connectivity-check configuration object from a class looked up by name, exposing its
 * methods list, MQL query and expected output through reflection so this code needs no
 * compile-time dependency on it. The constructor checks the object's type; the three getters share
 * one lazily built helper holding the resolved Method handles, and each call invokes the matching
 * method on the wrapped object.
 */
package com.dalvaza.enovia.commons.config;

import java.lang.reflect.Method;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class EnoviaConnectorAdvancedCheckConnectivity {

    private final Lock lock = new ReentrantLock();
    private final Object currentConfig;
    private final Class<?> connectivityClass;
    private EnoviaConnectorAdvancedCheckConnectivityImpl instance = null;

    
    /**
     * The helper is built on first call under the lock and then reused, so the three getMethod
     * lookups happen once per wrapper.
     */
    private EnoviaConnectorAdvancedCheckConnectivityImpl getInstance() {

        lock.lock();
        try {
            if (this.instance == null) {
                this.instance = new EnoviaConnectorAdvancedCheckConnectivityImpl();
            }
            return this.instance;
        } finally {
            lock.unlock();
        }

    }

    public EnoviaConnectorAdvancedCheckConnectivity (Object currentConfig) {
        try {
            // A missing class makes construction throw RuntimeException wrapping the lookup error.
            connectivityClass = Class.forName("com.dalvaza.codelibrary.connector.enovia.config.EnoviaConnectorAdvancedCheckConnectivity");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Rejects null and objects of any other class, so every later reflective call has a
        // matching receiver.
        if (!connectivityClass.isInstance(currentConfig)) {
            throw new IllegalArgumentException("" + currentConfig + " must be instance of com.dalvaza.codelibrary.connector.enovia.config.EnoviaConnectorAdvancedCheckConnectivity");
        }
        this.currentConfig = currentConfig;
    }

    /**
     * Each getter delegates to the helper, which resolves all three methods at once; if any of
     * them is missing, the first getter call fails, whichever getter it is.
     */
    public String[] getMethods() {
        return this.getInstance().getMethods(this.currentConfig);

    }

    public String getMQLQuery() {
        return this.getInstance().getMQLQuery(this.currentConfig);

    }

    public String getExpectedOutput() {
        return this.getInstance().getExpectedOutput(this.currentConfig);

    }

    private class EnoviaConnectorAdvancedCheckConnectivityImpl {

        private final Method getMethodsMethod;
        private final Method getMQLQueryMethod;
        private final Method getExpectedOutputMethod;

        public EnoviaConnectorAdvancedCheckConnectivityImpl() {
            try {
                // getMethod finds only public methods with no parameters, matching the no-argument
                // invoke calls below.
                getMethodsMethod = connectivityClass.getMethod("getMethods");
                getMQLQueryMethod = connectivityClass.getMethod("getMQLQuery");
                getExpectedOutputMethod = connectivityClass.getMethod("getExpectedOutput");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public String[] getMethods (Object currentConfig) {
            String[] result;
            try {
                // The cast assumes the target method returns a String array; a different return
                // type raises ClassCastException, which the catch wraps into RuntimeException like
                // any invocation failure.
                result = (String[]) getMethodsMethod.invoke(currentConfig);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return result;

        }

        public String getMQLQuery (Object currentConfig) {
            String result;
            try {
                result = (String) getMQLQueryMethod.invoke(currentConfig);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return result;

        }

        public String getExpectedOutput (Object currentConfig) {
            String result;
            try {
                result = (String) getExpectedOutputMethod.invoke(currentConfig);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return result;

        }

    }

}
