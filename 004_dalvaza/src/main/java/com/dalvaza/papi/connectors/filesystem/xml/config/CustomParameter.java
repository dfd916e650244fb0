package com.dalvaza.papi.connectors.filesystem.xml.config;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyLabel;

/**
 * One parameter handed to a custom processor: a name and its value.
 */
public class CustomParameter {
  protected String name;
  protected String value;

  public String getName() {
    return name;
  }

  /**
   * Only the name is mandatory; the value may be left unset, so getValue can return null.
   */
  @IsMandatory(true)
  @PropertyLabel("Name")
  public void setName(final String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  @IsMandatory(false)
  @PropertyLabel("Value")
  public void setValue(final String value) {
    this.value = value;
  }
}
