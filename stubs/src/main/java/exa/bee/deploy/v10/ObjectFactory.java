/* Stand-in for the host platform's deployment description (the hosts and the roles they run). */
package exa.bee.deploy.v10;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/** Lets JAXB bind this package by name; the document element is DeploymentConfig. */
@XmlRegistry
public class ObjectFactory {
    private static final QName DEPLOYMENT_CONFIG = new QName("", "DeploymentConfig");

    @XmlElementDecl(namespace = "", name = "DeploymentConfig")
    public JAXBElement<DeploymentConfig> createDeploymentConfig(DeploymentConfig value) {
        return new JAXBElement<DeploymentConfig>(DEPLOYMENT_CONFIG, DeploymentConfig.class, null, value);
    }
}
