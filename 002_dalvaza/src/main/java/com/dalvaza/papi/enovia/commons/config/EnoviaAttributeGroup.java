package com.dalvaza.papi.enovia.commons.config;

import com.google.common.collect.Lists;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * A named attribute group gathering attributes and custom fields
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class EnoviaAttributeGroup {

    @XmlAttribute
    private String name;

    @XmlElementWrapper(name="attributes")
    @XmlElement(name="attribute")
    private Collection<EnoviaAttributeMapping> attributes = Lists.newArrayList();

    @XmlElementWrapper(name="custom-fields")
    @XmlElement(name="field")
    private Collection<EnoviaCustomField> customFields = Lists.newArrayList();

    /**
     * No-argument constructor for JAXB unmarshalling.
     */
    public EnoviaAttributeGroup() {}

    /**
     * @param name Name of this attribute group (used to refer to it from other parts of the configuration)
     */
    public EnoviaAttributeGroup(String name) {
        this.name = name;
    }

    /**
     * @return the name of this attribute group (used to refer to it from other parts of the configuration)
     */
    public String getName() {
        // Null when the XML element has no name attribute.
        return name;
    }

    /**
     * @return the attributes of this attribute group
     */
    public Collection<EnoviaAttributeMapping> getAttributes() {
        return attributes;
    }

    /**
     * @return the list of custom fields to be used with attributes of this attribute group
     */
    public Collection<EnoviaCustomField> getCustomFields() {
        return customFields;
    }

}
