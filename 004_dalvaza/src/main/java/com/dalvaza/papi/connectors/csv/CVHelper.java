/*
 * Fetches the connector, build group and data model lists from the gateway's MAMI client, and
 * falls back to the master XML files when that fails. Each getter catches any exception, and that
 * includes the one raised by using the null client returned when NGGATEWAYHOSTPORT is unset, so a
 * missing gateway sends callers to the files instead of failing.
 */
package com.dalvaza.papi.connectors.csv;

import com.dalvaza.bee.ConfigurationReader;
import com.dalvaza.cloudview.mami.client.MAMIClient;
import com.dalvaza.cloudview.mami.client.MAMIClientFactory;
import com.dalvaza.datamodel.v10.DataModelList;
import com.dalvaza.mercury.mami.connect.v10.ConnectorList;
import com.dalvaza.mercury.mami.deploy.v10.BuildGroupConfigList;

/**
 * Helper to retrieve CloudView specific data like master files or mami information
 *
 */
public class CVHelper {
  public static ConnectorList getConnectorList() {
    try {
      return getMamiClient().getCVConfigHelper().getConnectorList();
    } catch (Exception e) {
      // Reached on any failure of the remote call; the cast assumes the master file parses to this
      // list type.
      return (ConnectorList) ConfigurationReader.getMasterFileContent("Connectors.xml");
    }
  }
  public static BuildGroupConfigList getBuildGroupConfigList() {
    try {
      return getMamiClient().getCVConfigHelper().getBuildGroupConfigList();
    } catch (Exception e) {
      return (BuildGroupConfigList) ConfigurationReader.getMasterFileContent("BuildGroups.xml");
    }
  }
  public static DataModelList getDataModelList() {
    try {
      return getMamiClient().getCVConfigHelper().getDataModelList();
    } catch (Exception e) {
      return (DataModelList) ConfigurationReader.getMasterFileContent("DataModels.xml");
    }
  }
  public static MAMIClient getMamiClient() {
    String gatewayport = System.getenv("NGGATEWAYHOSTPORT");
    // Callers use the result inside their try block, so null here leads them to the master-file
    // fallback.
    if (gatewayport == null)
      return null;
    String gatewayurl = "http://" + gatewayport + '/';
    return MAMIClientFactory.build(gatewayurl);
  }
}
