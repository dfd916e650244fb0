/* Stand-in for the host platform's data models (master file DataModels.xml, read by com.dalvaza.bee.ConfigurationReader). */
package com.dalvaza.datamodel.v10;

import javax.xml.bind.annotation.XmlAttribute;

/** A property of a data model class. */
public class Property {
    @XmlAttribute
    public String name;
}
