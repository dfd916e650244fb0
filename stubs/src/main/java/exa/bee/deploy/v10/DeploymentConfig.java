/* Stand-in for the host platform's deployment description (the hosts and the roles they run). */
package exa.bee.deploy.v10;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** The platform's deployment: the hosts, each with its roles. Read from Deployment.xml. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeploymentConfig")
public class DeploymentConfig {
    @XmlElement(name = "Host")
    protected List<Host> host;

    public List<Host> getHost() {
        if (host == null) {
            host = new ArrayList<Host>();
        }
        return host;
    }
}
