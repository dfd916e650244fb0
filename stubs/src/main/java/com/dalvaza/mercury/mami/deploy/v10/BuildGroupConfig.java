/* Stand-in for the host platform's build groups (master file BuildGroups.xml, read by com.dalvaza.bee.ConfigurationReader). */
package com.dalvaza.mercury.mami.deploy.v10;

import javax.xml.bind.annotation.XmlAttribute;

/** A build group and the data model its documents follow. */
public class BuildGroupConfig {
    @XmlAttribute
    public String buildGroup;
    @XmlAttribute
    public String dataModel;
}
