/* Stand-in for the host platform's deployment description (the hosts and the roles they run). */
package exa.bee.deploy.v10;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** A role (a named service) run on a host, with its attributes. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Role")
public class Role {
    @XmlAttribute
    public String name;
    @XmlElement(name = "RoleAttribute")
    protected List<RoleAttribute> roleAttribute;

    public String getName() {
        return name;
    }

    /** The attributes by name. */
    public Map<String, RoleAttribute> getRoleAttributeAsMap() {
        final Map<String, RoleAttribute> map = new LinkedHashMap<String, RoleAttribute>();
        for (RoleAttribute attribute : roleAttribute == null ? new ArrayList<RoleAttribute>() : roleAttribute) {
            map.put(attribute.getName(), attribute);
        }
        return map;
    }
}
