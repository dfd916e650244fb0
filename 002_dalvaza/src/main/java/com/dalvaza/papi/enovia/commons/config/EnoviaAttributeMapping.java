/*
 * Holds one attribute mapping from the configuration XML. JAXB fills the three fields directly
 * from the XML attributes name, meta-name and conversion, and the getters return them unchanged.
 */
package com.dalvaza.papi.enovia.commons.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Xsd configuration part - used by {@link EnoviaAttributeGroup}
 * Defines an Enovia Attribute to be used in our Platform API
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class EnoviaAttributeMapping {
    /**
     * Stays null when the XML element has no name attribute, as do the two fields below for their
     * own attributes.
     */
    @XmlAttribute(name="name")
    private String attributeName;
    @XmlAttribute(name="meta-name")
    private String dataModelMetaName;
    @XmlAttribute(name="conversion")
    private String conversion;

    /**
     * JAXB needs this no-argument constructor to create the object before it sets the fields.
     */
    public EnoviaAttributeMapping() {}

    public EnoviaAttributeMapping(String attributeName, String dataModelMetaName, String conversion) {
        this.attributeName = attributeName;
        this.dataModelMetaName = dataModelMetaName;
        this.conversion = conversion;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getDataModelMetaName() {
        return dataModelMetaName;
    }

    public String getConversion() {
        return conversion;
    }

}
