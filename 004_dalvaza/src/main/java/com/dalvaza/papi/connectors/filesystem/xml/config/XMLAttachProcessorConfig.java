/*
 * Configuration with three optional strings: a meta name, a part name and a next processor id.
 * Each is set through a setter marked not mandatory and read back by its getter.
 */
package com.dalvaza.papi.connectors.filesystem.xml.config;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;

public class XMLAttachProcessorConfig extends CommonProcessorConfig {
  /**
   * All three fields start null, and their setters are marked not mandatory, so code that reads
   * the getters must handle null for any property that was never configured.
   */
  protected String metaName = null;
  protected String partName = null;
  protected String followingProcessorId = null;

  public String getMetaName() {
    return this.metaName;
  }

  @IsMandatory(false)
  @PropertyLabel("Meta name")
  public void setMetaName(final String metaName) {
    this.metaName = metaName;
  }

  public String getPartName() {
    return this.partName;
  }

  @IsMandatory(false)
  @PropertyLabel("Part name")
  public void setPartName(final String partName) {
    this.partName = partName;
  }

  public String getFollowingProcessorId() {
    return this.followingProcessorId;
  }

  @IsMandatory(false)
  @PropertyLabel("Next processor's id")
  @PropertyDescription("Unique identifier of the <u>next</u> processor")
  public void setFollowingProcessorId(final String followingProcessorId) {
    this.followingProcessorId = followingProcessorId;
  }
}
