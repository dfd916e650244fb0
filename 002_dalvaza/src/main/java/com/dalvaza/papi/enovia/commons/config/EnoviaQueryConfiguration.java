package com.dalvaza.papi.enovia.commons.config;

import com.google.common.collect.Lists;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * An Enovia query configuration used during the ETL, either the default one or one specific to a vault<br/>
 * It defines the attribute groups and business objects used in the Enovia queries.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class EnoviaQueryConfiguration {

    @XmlAttribute(name="vault-name")
    private String vaultName;

    @XmlElementWrapper(name="attribute-groups")
    @XmlElement(name="attribute")
    private Collection<EnoviaAttributeGroup> attributeGroups = Lists.<EnoviaAttributeGroup>newArrayList();

    @XmlElementWrapper(name="business-objects")
    @XmlElement(name="bus")
    private Collection<EnoviaBusinessObject> businessObjects = Lists.<EnoviaBusinessObject>newArrayList();

    /** No-argument constructor used by JAXB when reading the configuration XML. */
    private EnoviaQueryConfiguration() {
    }

    /**
     * Creates a query configuration for the given vault.
     */
    public EnoviaQueryConfiguration(String vaultName) {
        this.vaultName = vaultName;
    }

    /** @return the vault name if this query configuration is vault specific */
    public String getVaultName() {
        // Null for the default configuration, which has no vault-name attribute.
        return vaultName;
    }

    /** @return the attribute groups specific to this configuration */
    public Collection<EnoviaAttributeGroup> getAttributeGroups() {
        return attributeGroups;
    }

    /** @return the business objects specific to this configuration */
    public Collection<EnoviaBusinessObject> getBusinessObjects() {
        return businessObjects;
    }
}
