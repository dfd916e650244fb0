package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.config.bean.ConfigurationException;
import com.dalvaza.mercury.component.CVComponent;
import com.dalvaza.mercury.component.config.CVComponentConfig;

/**
 * FileInterfaceConfig
 *
 **/
public interface FileInterfaceConfig
  extends CVComponentConfig, CVComponent {

  /**
   * Checks the configuration.
   * @param isFullCheck boolean
   * @throws ConfigurationException
   * @throws Exception
   **/
  public void checkConfig(boolean isFullCheck) throws ConfigurationException, Exception;
}
