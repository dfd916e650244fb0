/* Stand-in for the host platform's component API (the platform that loads connectors is not available here). */
package com.dalvaza.mercury.component.config;

import com.dalvaza.config.bean.ConfigurationException;

public interface CVComponentConfigCheck<T> {
    void check(T config, boolean useNow) throws ConfigurationException, Exception;
}
