/*
 * Configuration that names a processor by a Java class name and carries an optional array of
 * CustomParameter values. Both values are set through annotated setters, and only the parameters
 * are marked as not mandatory.
 */
package com.dalvaza.papi.connectors.filesystem.xml.config;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyLabel;

public class CustomProcessorConfig extends CommonProcessorConfig {
  protected String javaClass;
  protected CustomParameter[] customParameters;

  public String getJavaClass() {
    return javaClass;
  }

  @PropertyLabel("Java class")
  public void setJavaClass(final String className) {
    this.javaClass = className;
  }

  public CustomParameter[] getCustomParameters() {
    return customParameters;
  }

  @IsMandatory(false)
  @PropertyLabel("Custom parameters")
  public void setCustomParameters(final CustomParameter[] customParameters) {
    // The array reference is kept as given, so later changes the caller makes to its elements show
    // through getCustomParameters.
    this.customParameters = customParameters;
  }
}
