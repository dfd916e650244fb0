/* Stand-in for the host platform's deployment description (the hosts and the roles they run). */
package exa.bee.deploy.v10;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** A machine of the deployment and the roles it runs. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Host")
public class Host {
    @XmlAttribute
    public String hostname;
    @XmlElement(name = "Role")
    protected List<Role> role;

    public List<Role> getRole() {
        if (role == null) {
            role = new ArrayList<Role>();
        }
        return role;
    }
}
