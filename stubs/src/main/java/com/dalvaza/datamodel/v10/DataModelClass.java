/* Stand-in for the host platform's data models (master file DataModels.xml, read by com.dalvaza.bee.ConfigurationReader). */
package com.dalvaza.datamodel.v10;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

/** A class of a data model: its properties and the class it extends. */
public class DataModelClass {
    @XmlAttribute
    public String name;
    @XmlAttribute
    public String parentClass;
    @XmlElements({ @XmlElement(name = "property", type = Property.class), @XmlElement(name = "dataProperty", type = DataProperty.class) })
    protected List<Property> property = new ArrayList<Property>();

    public List<Property> getProperty() {
        return property;
    }
}
