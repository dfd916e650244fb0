/*
 * Maps an XPath string to a meta name; the compiled form is stored alongside them once the
 * configuration compiles it.
 */
package com.dalvaza.papi.connectors.filesystem.xml.config;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyLabel;

import javax.xml.xpath.XPathExpression;

public class XPathMap {
  public String xpath;
  public String meta;
  /**
   * Stays null until XPathProcessorConfig.setXPath compiles xpath into it.
   */
  public XPathExpression expr;
  
  @IsMandatory(true)
  @PropertyLabel("XPath")
  public void setXPath(final String xpath) {
    this.xpath = xpath;
  }
  
  @IsMandatory(true)
  @PropertyLabel("Meta")
  public void setMeta(final String meta) {
    this.meta = meta;
  }
}
