/*
 * Operations a connector exposes: its configuration and status, initialization, a per-uid security
 * token check, document fetch and a hook run before destruction.
 */
package com.dalvaza.papi.framework.connectors.v10;

import com.dalvaza.papi.framework.connectors.ConnectorStatus;
import com.dalvaza.papi.helper.Document;

public interface ConnectorInterface extends ConnectorStatusExceptionInterface {
  ConnectorConfig getConnectorConfig();
  ConnectorStatus getStatus();

  public void init() throws Exception;
  boolean checkSecurityTokens(String uid, String[] securityTokensUser);
  Document fetch(String uid) throws Exception;
  void callBeforeDestruction() throws Exception;
}
