/* Stand-in for the host platform's management client (configuration read and written through its gateway). */
package com.dalvaza.cloudview.mami.client.config;

import com.dalvaza.bee.ConfigurationReader;
import com.dalvaza.datamodel.v10.DataModelList;
import com.dalvaza.mercury.mami.connect.v10.ConnectorList;
import com.dalvaza.mercury.mami.deploy.v10.BuildGroupConfigList;

import exa.bee.deploy.v10.DeploymentConfig;

/**
 * The platform configuration as its management gateway serves it. The stand-in keeps it in memory:
 * a connector list set here is applied at once; it starts as the master file Connectors.xml when
 * there is one (MAMIClient.applyConfiguration writes it back). Build groups and data models are the master files
 * ConfigurationReader reads.
 */
public class CVConfigHelper {
    private ConnectorList connectorList;
    private DeploymentConfig deploymentConfig = new DeploymentConfig();

    public synchronized ConnectorList getConnectorList() {
        if (connectorList == null) {
            try {
                connectorList = (ConnectorList) ConfigurationReader.getMasterFileContent("Connectors.xml");
            } catch (RuntimeException e) {
                connectorList = new ConnectorList(); // no configDir or no Connectors.xml
            }
        }
        return connectorList;
    }

    public synchronized void setConnectorList(ConnectorList connectorList) {
        this.connectorList = connectorList;
    }

    public synchronized ConnectorList getAppliedConnectorList() {
        return getConnectorList();
    }

    public synchronized DeploymentConfig getAppliedDeploymentConfig() {
        return deploymentConfig;
    }

    public synchronized void setDeploymentConfig(DeploymentConfig deploymentConfig) {
        this.deploymentConfig = deploymentConfig;
    }

    public BuildGroupConfigList getBuildGroupConfigList() {
        return (BuildGroupConfigList) ConfigurationReader.getMasterFileContent("BuildGroups.xml");
    }

    public DataModelList getDataModelList() {
        return (DataModelList) ConfigurationReader.getMasterFileContent("DataModels.xml");
    }
}
