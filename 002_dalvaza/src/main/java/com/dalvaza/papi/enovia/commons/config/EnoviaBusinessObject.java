package com.dalvaza.papi.enovia.commons.config;

import com.google.common.collect.Lists;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * Defines what ETL should do with an Enovia Business Object
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class EnoviaBusinessObject {

    /**
     * Bound to the XML attribute "type-name".
     */
    @XmlAttribute(name = "type-name")
    private String typeName;

    @XmlAttribute(name = "parent-type-name")
    private String parentTypeName;

    @XmlAttribute(name = "consolidation-type-name")
    private String consolidationType;

    @XmlAttribute(name = "data-model-class")
    private String dataModelClass;

    @XmlElementWrapper(name = "attribute-groups")
    @XmlElement(name = "attribute")
    private Collection<String> attributeGroups = Lists.newArrayList();

    @XmlElementWrapper(name = "attributes")
    @XmlElement(name = "attribute")
    private Collection<EnoviaAttributeMapping> attributes = Lists.newArrayList();

    @XmlElementWrapper(name = "custom-fields")
    @XmlElement(name = "field")
    private Collection<EnoviaCustomField> customFields = Lists.newArrayList();

    @XmlElementWrapper(name = "relations")
    @XmlElement(name = "name")
    private Collection<String> relationNames = Lists.newArrayList();

    /**
     * No-argument constructor for JAXB unmarshalling; all four string fields stay null until set
     * from XML.
     */
    public EnoviaBusinessObject() {}

    /**
     * Collections are not passed in; they start empty and are filled through the getters.
     */
    public EnoviaBusinessObject(String typeName, String parentTypeName, String consolidationType, String dataModelClass) {
        this.typeName = typeName;
        this.parentTypeName = parentTypeName;
        this.consolidationType = consolidationType;
        this.dataModelClass = dataModelClass;
    }

    /**
     * @return The business object type name from Enovia.
     */
    public String getTypeName() {
        return typeName;
    }

    /** @return The name of the parent type as known in the descendant hierarchy. */
    public String getParentTypeName() {
        return parentTypeName;
    }

    /**
     * @return The class to handle in structure mapping, can be a virtual class.
     */
    public String getConsolidationType() {
        return consolidationType;
    }

    /**
     * @return The class to map from Enovia to the data model.
     */
    public String getDataModelClass() {
        return dataModelClass;
    }

    /**
     * @return the list of attribtues groups which needs to be merged with attributes of this business object
     */
    public Collection<String> getAttributeGroups() {
        return attributeGroups;
    }

    /**
     * @return the attributes of this business object
     */
    public Collection<EnoviaAttributeMapping> getAttributes() {
        return attributes;
    }

    /**
     * @return the list of custom fields to be merged with custom fields of attributes and attribute groups
     */
    public Collection<EnoviaCustomField> getCustomFields() {
        return customFields;
    }

    /**
     * @return the default list of relation names which are used in Enovia queries
     */
    public Collection<String> getRelationNames() {
        return relationNames;
    }

}
