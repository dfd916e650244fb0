package com.dalvaza.papi.enovia.commons.utils;

import java.util.Properties;

/**
 * This interface allows to handle properties reloading. It is used by the
 * {@link ReloadableProperties} implementation on reloading.
 */
public interface ReloadablePropertiesHandler {

  /**
   * Gives the name of the handle (mainly used for logs)
   *
   * @return the name of the handler
   */
  String getName();

  /**
   * Handles the reloading
   *
   * @param lastPropertiesVersion the last version of the properties
   * @param newPropertiesVersion  the freshly reloaded properties
   */
  void onReload(Properties lastPropertiesVersion, Properties newPropertiesVersion);

}
