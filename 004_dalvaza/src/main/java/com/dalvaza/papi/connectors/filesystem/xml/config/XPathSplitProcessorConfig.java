/*
 * Configuration for splitting XML by an XPath expression, holding the expression as text and the
 * id of the processor that takes each chunk, both set through annotated setters.
 */
package com.dalvaza.papi.connectors.filesystem.xml.config;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;

public class XPathSplitProcessorConfig extends CommonProcessorConfig {
  /**
   * Stored as raw text with no compilation or syntax check here; it stays null until setXPath is
   * called.
   */
  public String xpath = null;
  protected String chunkProcessorId;

  public String getXPath() {
    return this.xpath;
  }

  @IsMandatory(true)
  @PropertyLabel("XPath")
  @PropertyDescription("Split xml file according to this XPath expression.")
  public void setXPath(final String s) {
    this.xpath = s;
  }

  public String getChunkProcessorId() {
    return this.chunkProcessorId;
  }

  @PropertyLabel("Next processor's id")
  @PropertyDescription("Unique identifier of the <u>next</u> processor")
  public void setChunkProcessorId(String chunkProcessorId) {
    this.chunkProcessorId = chunkProcessorId;
  }
}
