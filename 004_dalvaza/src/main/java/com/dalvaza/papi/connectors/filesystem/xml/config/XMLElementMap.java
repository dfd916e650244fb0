/*
 * Pairs a mandatory element name with an optional meta name;
 * XMLElementProcessorConfig.setIncludeElements reads both public fields and uses the element name
 * as the meta when meta is null.
 */
package com.dalvaza.papi.connectors.filesystem.xml.config;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyLabel;

public class XMLElementMap {
  public String element;
  public String meta;

  @IsMandatory(true)
  @PropertyLabel("Element")
  public void setElement(final String element) {
    this.element = element;
  }

  @IsMandatory(false)
  @PropertyLabel("Meta")
  public void setMeta(final String meta) {
    this.meta = meta;
  }
}
