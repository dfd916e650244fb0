/*
 * Base class for the processor config beans in this package, holding one processor id that is set
 * through an annotated setter and read back by getId.
 */
package com.dalvaza.papi.connectors.filesystem.xml.config;

import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;

public class CommonProcessorConfig {
  protected String id;

  public String getId() {
    return this.id;
  }

  @PropertyLabel("Processor's id")
  @PropertyDescription("Unique identifier of <u>this</u> processor")
  public void setId(final String id) {
    this.id = id;
  }
}
