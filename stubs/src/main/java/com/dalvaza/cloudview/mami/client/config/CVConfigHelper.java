/* Stand-in for the host platform's management client (configuration read and written through its gateway). */
package com.dalvaza.cloudview.mami.client.config;

import com.dalvaza.bee.ConfigurationReader;
import com.dalvaza.datamodel.v10.DataModelList;
import com.dalvaza.mercury.mami.connect.v10.ConnectorList;
import com.dalvaza.mercury.mami.deploy.v10.BuildGroupConfigList;

/** The platform configuration as its management gateway serves it: the master files ConfigurationReader reads. */
public class CVConfigHelper {
    public ConnectorList getConnectorList() {
        return (ConnectorList) ConfigurationReader.getMasterFileContent("Connectors.xml");
    }

    public BuildGroupConfigList getBuildGroupConfigList() {
        return (BuildGroupConfigList) ConfigurationReader.getMasterFileContent("BuildGroups.xml");
    }

    public DataModelList getDataModelList() {
        return (DataModelList) ConfigurationReader.getMasterFileContent("DataModels.xml");
    }
}
