/* Stand-in for the host platform's deployment description (the hosts and the roles they run). */
package exa.bee.deploy.v10;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/** A named value of a role, such as its instance name or port. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RoleAttribute")
public class RoleAttribute {
    @XmlAttribute
    protected String name;
    @XmlAttribute
    protected String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
