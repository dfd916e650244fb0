package com.dalvaza.papi.enovia.commons.config;

import com.google.common.collect.Lists;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Xml root element of the Enovia Queries configuration used during the ETL
 * This class defines all Enovia queries that will be used for every vault as well as the whitelist of global attributes used in those queries.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class EnoviaQueriesConfiguration {

    @XmlElementWrapper(name = "attribute-groups")
    @XmlElement(name = "attribute")
    private Collection<EnoviaAttributeGroup> attributeGroups = Lists.<EnoviaAttributeGroup> newArrayList();

    @XmlElement(name = "default-vault-configuration")
    private EnoviaQueryConfiguration defaultVaultConfiguration;

    @XmlElementWrapper(name = "vault-queries")
    @XmlElement(name = "query")
    private Collection<EnoviaQueryConfiguration> queries = Lists.<EnoviaQueryConfiguration> newArrayList();

    /**
     * No-argument constructor for JAXB unmarshalling.
     */
    public EnoviaQueriesConfiguration() {}

    /**
     * @param defaultVaultConfiguration default queries configuration which will be used for every vault by default - can be then overridden
     */
    public EnoviaQueriesConfiguration(EnoviaQueryConfiguration defaultVaultConfiguration) {
        this.defaultVaultConfiguration = defaultVaultConfiguration;
    }

    /** @return the default queries configuration which will be used for every vault by default - can be then overridden in queries */
    public EnoviaQueryConfiguration getDefaultVaultConfiguration() {
        return defaultVaultConfiguration;
    }

    /** @return the global list of attribute groups */
    public Collection<EnoviaAttributeGroup> getAttributeGroups() {
        return attributeGroups;
    }

    /** @return The Enovia Queries configuration if we want to redefine the business objects configuration for some vaults */
    public Collection<EnoviaQueryConfiguration> getQueries() {
        return queries;
    }

}
