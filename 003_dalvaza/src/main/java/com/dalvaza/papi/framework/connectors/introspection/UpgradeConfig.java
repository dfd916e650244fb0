package com.dalvaza.papi.framework.connectors.introspection;

import com.dalvaza.mercury.component.IntrospectionQuery;

import exa.bee.KeyValue;

/**
 * Introspection query to ask the connector for instructions to upgrade the
 * current instance configuration within ecf.
 *
 */
public class UpgradeConfig implements IntrospectionQuery {

  /**
   * Used when the connector introspection is not yet started, per the setter's contract.
   */
  private String connectorName;
  
  /**
   * Current framed configuration the upgrade instructions apply to.
   */
  private KeyValue kv;

  /**
   * @return the connector name
   */
  public String getConnectorName() {
    return connectorName;
  }

  /**
   * Set the connector name, used if connector introspection is not yet started
   * @param connectorName the connector name
   */
  public void setConnectorName(String connectorName) {
    this.connectorName = connectorName;
  }

  /**
   * @return the current framed connector configuration
   */
  public KeyValue getCurrentConfig() {
    return kv;
  }

  /**
   * Set the current connector configuration
   * @param kv the current framed connector configuration
   */
  public void setCurrentConfig(KeyValue kv) {
    this.kv = kv;
  }
}
