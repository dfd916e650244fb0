package com.dalvaza.papi.enovia.commons.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Xsd configuration part - used by {@link EnoviaAttributeGroup} and {@link EnoviaBusinessObject}<br/>
 * When attributes are defined in an attribute part, custom fields can be used to modify the xml for the current query
 * <ul>
 * <li>delete an attribute/convert it to something else/rename it/...</li>
 * <li>execute some "hard-coded" methods when necessary</li>
 * </ul>
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class EnoviaCustomField {

    /**
     * Lower-case constants, because JAXB matches the XML attribute text against these names
     * exactly.
     */
    public enum Operation {copy, rename, delete, custom, convert}

    @XmlAttribute
    private Operation operation;

    /**
     * The meaning of both arguments depends on the operation; either may be null.
     */
    @XmlAttribute
    private String argument1;

    @XmlAttribute
    private String argument2;

    /**
     * No-argument constructor for JAXB unmarshalling.
     */
    public EnoviaCustomField() {}

    public EnoviaCustomField(Operation operation, String argument1, String argument2) {
        this.operation = operation;
        this.argument1 = argument1;
        this.argument2 = argument2;
    }

    public Operation getOperation() {
        return operation;
    }

    public String getArgument1() {
        return argument1;
    }

    public String getArgument2() {
        return argument2;
    }

}
