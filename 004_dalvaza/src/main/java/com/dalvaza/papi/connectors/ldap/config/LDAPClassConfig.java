/*
 * Describes one LDAP object class to process: its internal name, the LDAP class it matches,
 * whether it is indexed, and the array of attribute settings read from its entries. The index,
 * prefetch and cache flags all default to true, so a fresh instance indexes, prefetches and caches
 * unless told otherwise. Base, filter and the creation and modification attribute names are hidden
 * settings with no label and are left out of getMethods, which lists only the six visible
 * properties. All members simply store and return values.
 */
package com.dalvaza.papi.connectors.ldap.config;

import com.dalvaza.config.bean.IsHiddenUI;
import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;

public class LDAPClassConfig {
    protected String name;
    protected boolean index = true;
    protected String clazz;
    /**
     * Stored as given, without copying; it stays null until setAttrConfig is called even though
     * the setter is marked mandatory.
     */
    protected LDAPAttrConfig[] attrConfig;
    
    public String getName() {
        return name;
    }
    
    @IsMandatory(true)
    @PropertyLabel("Name")
    @PropertyDescription("The internal name for the class. This name will display as a facet name in the search results.")
    public void setName(String name) {
        this.name = name;
    }
    
    public boolean isIndex() {
        return index;
    }
    @IsMandatory(false)
    @PropertyLabel("Index")
    @PropertyDescription("The boolean value that determines whether to index the class. The default value is true.")
    public void setIndex(boolean index) {
        this.index = index;
    }
    
    public String getClazz() {
        return clazz;
    }
    @IsMandatory(true)
    @PropertyLabel("LDAP class name")
    @PropertyDescription("The LDAP class name. For example, the 'person' class.")
    public void setClazz(String clazz) {
        this.clazz = clazz;
    }
    
    public LDAPAttrConfig[] getAttrConfig() {
    	return attrConfig;
    }
    @IsMandatory(true)
    @PropertyLabel("Attributes")
    @PropertyDescription("Define configuration of attributes.")
    public void setAttrConfig(LDAPAttrConfig[] attrConfig) {
    	this.attrConfig = attrConfig;
    }
    
    /**
     * Package-private, unlike the protected fields above, and defaults to true; cache below
     * follows the same pattern.
     */
    boolean prefetch = true;
    
    @IsMandatory(true)
    @PropertyLabel("Prefetch")
    @PropertyDescription("The Boolean value that determines whether to prefetch all the entries of this class before the indexation. Prefetch is useful to improve performances for classes that are referred by another class.")
    public void setPrefetch(boolean prefetch) {
    	this.prefetch = prefetch;
    }
    public boolean isPrefetch() {
    	return prefetch;
    }
    
    boolean cache = true;
    
    @IsMandatory(true)
    @PropertyLabel("Cache")
    @PropertyDescription("The Boolean value that determines whether to cache the entries of this class as long as we encounter them to avoid fetching them multiple times. Cache is useful to improve performances for classes that are referred by another class.")
    public void setCache(boolean cache) {
    	this.cache = cache;
    }
    public boolean isCache() {
    	return cache;
    }
    
    /**
     * This and the next three strings default to null and carry only IsMandatory(false) and
     * IsHiddenUI(true), with no label or description.
     */
    String base;
    
    @IsMandatory(false)
    @IsHiddenUI(true)
    public void setBase(String base) {
        this.base = base;
    }
    public String getBase() {
    	return base;
    }
    
    String filter;
    
    @IsMandatory(false)
    @IsHiddenUI(true)
    public void setFilter(String filter) {
        this.filter = filter;
    }
    public String getFilter() {
    	return filter;
    }
    
    String createAttr;
    
    @IsMandatory(false)
    @IsHiddenUI(true)
    public void setCreateAttr(String createAttr) {
        this.createAttr = createAttr;
    }
    public String getCreateAttr() {
    	return createAttr;
    }
    
    
    String modifAttr;
    
    @IsMandatory(false)
    @IsHiddenUI(true)
    public void setModifAttr(String modifAttr) {
        this.modifAttr = modifAttr;
    }
    public String getModifAttr() {
    	return modifAttr;
    }
    
    
    /**
     * A new array is built on each call; AttrConfig comes last, after the scalar properties, and
     * the four hidden settings are not listed.
     */
    public static String[] getMethods() {
        return new String[] {
            "Name", "Clazz", "Index", "Prefetch", "Cache", "AttrConfig" };
    }
}
