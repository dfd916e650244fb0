/*
 * Holds the settings for one LDAP attribute as a mutable bean: which attribute to read, the meta
 * name it feeds, an optional join to another configured class with the attribute matched there,
 * and flags that change how the meta name or value is formed. Each setter carries annotations
 * giving its label, description, whether it is mandatory and whether it is hidden in a UI, and
 * getMethods names the exposed properties by accessor name. Nothing here validates or combines
 * values; every setter stores its argument and every getter returns it.
 */
package com.dalvaza.papi.connectors.ldap.config;

import com.dalvaza.config.bean.IsHiddenUI;
import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;

public class LDAPAttrConfig {
    protected String name;
    protected String metaName;
    /**
     * Explicitly null, so an attribute has no join class until setClazz is called.
     */
    protected String clazz = null;
    
    public String getName() {
        return name;
    }
    @IsMandatory(false)
    @PropertyLabel("LDAP attribute name")
    @PropertyDescription("The LDAP attribute name, for example, 'memberOf'. If empty, the DN of this entry is used.")
    public void setName(String name) {
        this.name = name;
    }
    
    public String getMetaName() {
        return metaName;
    }
    @IsMandatory(false)
    @PropertyLabel("Meta name")
    @PropertyDescription(" The meta name to use for this attribute, for example, 'Group'. For binary attributes, this name can be the name of the part.")
    public void setMetaName(String metaName) {
        this.metaName = metaName;
    }
    
    public String getClazz() {
    	return clazz;
    }
    @IsMandatory(false)
    @PropertyLabel("Join class")
    @PropertyDescription("Specifies the class that this attribute refers to (one of the defined class references, for example, 'group').")
    public void setClazz(String clazz) {
    	this.clazz = clazz;
    }
    
    
    /**
     * LDAP attribute name to join on when referring to entries of the
     * joined class.
     */
    String joinAttribute;
    
    public String getJoinAttribute() {
    	return joinAttribute;
    }
    @IsMandatory(false)
    @PropertyLabel("Join attribute")
    @PropertyDescription("Specifies the LDAP attribute name of the joined class. This option is useless when 'Join class' is not set. If empty, it corresponds to the DN.")
    public void setJoinAttribute(String joinAttribute) {
    	this.joinAttribute = joinAttribute;
    }
    
    /**
     * Hidden and left out of getMethods, along with windowsSID below; both default to false.
     */
    protected boolean dominoWildcard = false;
    
    @IsMandatory(false)
    @IsHiddenUI(true)
    public void setDominoWildcard(boolean dominoWildcard) {
        this.dominoWildcard = dominoWildcard;
    }
    public boolean isDominoWildcard() {
        return dominoWildcard;
    }
    
    protected boolean windowsSID = false;
    @IsMandatory(false)
    @IsHiddenUI(true)
    public void setWindowsSID(boolean windowsSID) {
    	this.windowsSID = windowsSID;
    }
    public boolean isWindowsSID() {
        return windowsSID;
    }
    
    /**
     * Names match the accessor pairs minus their get, set or is prefix, so MetaNameSuffix maps to
     * setMetaNameSuffix and isMetaNameSuffix rather than to the suffixMetaNameWithDN field; a new
     * array is built on each call.
     */
    public static String[] getMethods() {
        return new String[] {"Name", "MetaName", "MetaNameSuffix", "Clazz", "JoinAttribute", "TreeConcat"};
    }
    
    /**
     * Backing field for the MetaNameSuffix property; its name differs from the property, so
     * renaming the accessors, not this field, is what changes the listed name.
     */
    protected boolean suffixMetaNameWithDN = false;
    
    @IsMandatory(false)
    @IsHiddenUI(false)
    @PropertyLabel("Meta name suffix")
    @PropertyDescription(
    "Suffixes the meta name with # followed by the DN of the current entry. This option has no effect when the Tree concatenation option is selected.")
    public void setMetaNameSuffix(boolean metaNameSuffix) {
    	suffixMetaNameWithDN = metaNameSuffix;
    }
    public boolean isMetaNameSuffix() {
    	return suffixMetaNameWithDN;
    }
    
    protected boolean treeConcat = false;
    
    @IsMandatory(false)
    @IsHiddenUI(false)
    @PropertyLabel("Tree concatenation")
    @PropertyDescription(
    "Concatenates the meta value to push on the tree branches of the LDAP entries used in the document. To configure the concatenation parameters (order, separator, etc.), add a Tree Concatenation Config with the same meta name than this attribute.")
    public void setTreeConcat(boolean catConcat) {
    	this.treeConcat = catConcat;
    }
    public boolean isTreeConcat() {
    	return treeConcat;
    }
}
