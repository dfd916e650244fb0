/* Stand-in for the platform's configuration elements (its product security settings). */
package com.dalvaza.cloudview.utils;

/** The platform's product settings; the stand-in's Push API server asks no credentials. */
public class ConfigElementsUtils {

    /** The security settings of the Push API servers. */
    public static class PushAPISecurity {
    }

    public static class ProductSecurityConfig {
        private final PushAPISecurity pushAPISecurity = new PushAPISecurity();

        public PushAPISecurity getPushAPISecurity() {
            return pushAPISecurity;
        }
    }

    public static ProductSecurityConfig getProductSecurityConfig() {
        return new ProductSecurityConfig();
    }
}
