/*
 * Configuration holding a stylesheet path and an array of ids for the processors that follow, each
 * set through an annotated setter and returned as stored.
 */
package com.dalvaza.papi.connectors.filesystem.xml.config;

import com.dalvaza.config.bean.Path;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;

public class XSLTProcessorConfig extends CommonProcessorConfig {
  protected String stylesheet;
  /**
   * An array, so the output can go to several next processors; it stays null until set.
   */
  protected String[] followingProcessorIds;

  public String getStylesheet() {
    return this.stylesheet;
  }

  /**
   * The Path annotation marks this property for the configuration framework. The string itself is
   * stored unchanged, with no check here that the file exists.
   */
  @Path
  @PropertyLabel("Stylesheet")
  @PropertyDescription("Path to the Stylesheet file")
  public void setStylesheet(final String stylesheet) {
    this.stylesheet = stylesheet;
  }

  public String[] getFollowingProcessorIds() {
    return this.followingProcessorIds;
  }

  @PropertyLabel("Next processor's id")
  @PropertyDescription("Unique identifier of the <u>next</u> processor")
  public void setFollowingProcessorIds(final String[] followingProcessorIds) {
    this.followingProcessorIds = followingProcessorIds;
  }
}
