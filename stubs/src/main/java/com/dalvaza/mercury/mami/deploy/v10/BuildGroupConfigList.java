/* Stand-in for the host platform's build groups (master file BuildGroups.xml, read by com.dalvaza.bee.ConfigurationReader). */
package com.dalvaza.mercury.mami.deploy.v10;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/** The build groups of the platform. */
public class BuildGroupConfigList {
    @XmlElement(name = "buildGroupConfig")
    public List<BuildGroupConfig> buildGroupConfig = new ArrayList<BuildGroupConfig>();

    /** The configuration of that build group, or null. */
    public BuildGroupConfig getBuildGroupConfigByBuildGroup(String buildGroup) {
        for (BuildGroupConfig c : buildGroupConfig) {
            if (c.buildGroup != null && c.buildGroup.equals(buildGroup)) {
                return c;
            }
        }
        return null;
    }
}
