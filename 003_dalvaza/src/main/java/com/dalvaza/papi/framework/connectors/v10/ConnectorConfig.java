/*
 * Empty base configuration: it defines no properties, ignores setProperty calls and accepts any
 * configuration in checkConfig, whether isFull is true or false.
 */
package com.dalvaza.papi.framework.connectors.v10;

import com.dalvaza.config.bean.ConfigPropertyDefinition;
import com.dalvaza.config.bean.ConfigurationException;
import com.dalvaza.config.bean.DynamicBeanConfig;

/**
 * Base class for connector configurations
 */
public class ConnectorConfig extends DynamicBeanConfig implements ConnectorConfigCheckInterface {
  /**
   * A new empty array is returned on each call.
   */
  public ConfigPropertyDefinition[] getPropertiesDefinition() throws Exception {
    return new ConfigPropertyDefinition[] { };
  }

  public void setProperty(String propertyName, String[] valueAsString) { }

  public void checkConfig(boolean isFull) throws ConfigurationException, Exception { }
}
