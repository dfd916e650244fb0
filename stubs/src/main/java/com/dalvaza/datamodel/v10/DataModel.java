/* Stand-in for the host platform's data models (master file DataModels.xml, read by com.dalvaza.bee.ConfigurationReader). */
package com.dalvaza.datamodel.v10;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/** A data model: its classes and the class documents get by default. */
public class DataModel {
    @XmlAttribute
    public String name;
    @XmlAttribute
    public String defaultClass;
    @XmlElement(name = "class")
    public List<DataModelClass> clazz = new ArrayList<DataModelClass>();

    /** The class of that name, or null. */
    public DataModelClass getClass(String className) {
        for (DataModelClass c : clazz) {
            if (c.name != null && c.name.equals(className)) {
                return c;
            }
        }
        return null;
    }
}
