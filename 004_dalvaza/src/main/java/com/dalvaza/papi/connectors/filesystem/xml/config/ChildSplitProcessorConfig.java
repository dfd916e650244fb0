/*
 * Configuration bean that adds to the inherited processor id the id of a next processor, kept in
 * chunkProcessorId and set through a setter whose annotations supply its label and description.
 */
package com.dalvaza.papi.connectors.filesystem.xml.config;

import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;

public class ChildSplitProcessorConfig extends CommonProcessorConfig {
  protected String chunkProcessorId;

  public String getChunkProcessorId() {
    return this.chunkProcessorId;
  }

  @PropertyLabel("Next processor's id")
  @PropertyDescription("Identifier of the <u>next</u> processor")
  public void setChunkProcessorId(final String chunkProcessorId) {
    this.chunkProcessorId = chunkProcessorId;
  }
}
