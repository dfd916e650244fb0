package com.dalvaza.papi.framework.connectors.v10;

import com.dalvaza.config.bean.ConfigurationException;

/**
 * Interface for configuration validation
 *
 */
public interface ConnectorConfigCheckInterface {
  /**
   * Checks if this configuration is OK
   * @param isFull if false, this check must be as fast as possible. If true, this check must be exhaustive
   */
  public void checkConfig(boolean isFull) throws ConfigurationException, Exception;
}
