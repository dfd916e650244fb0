package com.dalvaza.papi.framework.connectors;

import com.dalvaza.config.bean.ConfigurationException;
import com.dalvaza.mercury.component.config.CVComponentConfigCheck;

/**
 * The checker of the connector configuration.
 * 
 */
public class ConnectorConfigCheck
        implements CVComponentConfigCheck<ConnectorConfig> {
    /**
     * Checks the configuration of the connector by delegating to its
     * <code>checkConfig</code> method. A <code>ConfigurationException</code>
     * is thrown if something bad is detected in the configuration.
     *
     * @see ConfigurationException
     * @param cfg The configuration to test.
     * @param isAllowingBlockingOperations passed on to the configuration check.
     * @throws ConfigurationException
     * @throws Exception
     */
    @Override
    public void check(ConnectorConfig cfg, boolean isAllowingBlockingOperations)
            throws ConfigurationException, Exception {
        // The check runs only if the configuration implements the interface. ConnectorConfig
        // always does, so this is true for any non-null value.
        if (cfg instanceof ConnectorConfigCheckInterface) {
            ConnectorConfigCheckInterface c = ConnectorConfigCheckInterface.class.cast(cfg);
            c.checkConfig(isAllowingBlockingOperations);
        }
    }

}
