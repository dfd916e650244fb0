/* Stand-in for the host platform's data models (master file DataModels.xml, read by com.dalvaza.bee.ConfigurationReader). */
package com.dalvaza.datamodel.v10;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/** The data models of the platform. */
public class DataModelList {
    @XmlElement(name = "dataModel")
    public List<DataModel> dataModel = new ArrayList<DataModel>();

    /** The data model of that name, or null. */
    public DataModel getDataModelByName(String name) {
        for (DataModel m : dataModel) {
            if (m.name != null && m.name.equals(name)) {
                return m;
            }
        }
        return null;
    }
}
