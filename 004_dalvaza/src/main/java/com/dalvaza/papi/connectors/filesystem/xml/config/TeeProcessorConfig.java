/*
 * Configuration holding the processor id and an array of ids for the processors that follow it,
 * set and read as one array.
 */
package com.dalvaza.papi.connectors.filesystem.xml.config;

import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;

public class TeeProcessorConfig extends CommonProcessorConfig {
  /**
   * Holds several ids rather than one, and stays null until setFollowingProcessorIds is called.
   */
  protected String[] followingProcessorIds;

  public String[] getFollowingProcessorIds() {
    return this.followingProcessorIds;
  }

  @PropertyLabel("Next processor's id")
  @PropertyDescription("Unique identifier(s) of the <u>next</u> processor(s)")
  public void setFollowingProcessorIds(final String[] followingProcessorIds) {
    this.followingProcessorIds = followingProcessorIds;
  }
}
