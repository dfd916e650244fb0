/* Stand-in for the host platform's data models (master file DataModels.xml, read by com.dalvaza.bee.ConfigurationReader). */
package com.dalvaza.datamodel.v10;

import javax.xml.bind.annotation.XmlAttribute;

/** A property holding data, which may also be filled from other metas (comma-separated names). */
public class DataProperty extends Property {
    @XmlAttribute
    public String additionalMetaNames;
}
