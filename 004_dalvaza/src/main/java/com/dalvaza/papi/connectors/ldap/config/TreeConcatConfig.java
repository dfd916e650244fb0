/*
 * Holds how values of one meta name are joined along the tree of LDAP entries: the separator
 * between values, whether the order is reversed, and how many values to keep. Defaults are a "/"
 * separator, natural order and a maxDepth of 0, and every member only stores or returns a value.
 */
package com.dalvaza.papi.connectors.ldap.config;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;

public class TreeConcatConfig {
    protected String metaName;
    /**
     * Not initialised, so it defaults to false; its setter, unlike the others, has no IsMandatory
     * annotation.
     */
    protected boolean reverseOrder;
    protected String separator = "/";
    /**
     * Stored as given with no range check, so any int, including negatives, is accepted.
     */
    protected int maxDepth = 0;
    
    public String getMetaName() {
        return metaName;
    }
    
    @IsMandatory(false)
    @PropertyLabel("Meta Name")
    @PropertyDescription("Specifies the meta name to concatenate. Note that all the attributes for which the TreeConcat option is selected, will use this configuration.")
    public void setMetaName(String name) {
        metaName = name;
    }
    
    public boolean isReverseOrder() {
        return reverseOrder;
    }
    
    @PropertyLabel("Reverse order")
    @PropertyDescription("Changes the concatenation order of the metas. By default, this option is not selected and the concatenation starts from the root entry of the document.")
    public void setReverseOrder(boolean reverseOrder) {
        this.reverseOrder = reverseOrder;
    }
    
    public String getSeparator() {
    	return separator;
    }
    
    @IsMandatory(false)
    @PropertyLabel("Separator")
    @PropertyDescription("Specifies the separator to use for the concatenation.")
    public void setSeparator(String separator) {
    	this.separator = separator;
    }
    
    public int getMaxDepth() {
    	return maxDepth;
    }
    @IsMandatory(false)
    @PropertyLabel("Max. depth")
    @PropertyDescription("Specifies the maximum number of metas to concatenate. 0 means no limit. Use negative numbers to concatenate the n last metas. For example, if the raw concatenation is: A/B/C/D. <ul><li>If MaxDepth=3 => A/B/C.</li><li>If MaxDepth=-3 => B/C/D.</li><li>If ReverseOrder & MaxDepth=3 => D/C/B.</li><li>If ReverseOrder & MaxDepth=-3 => C/B/A.</li></ul>")
    public void setMaxDepth(int maxDepth) {
    	this.maxDepth = maxDepth;
    }
    
    /**
     * Lists all four properties, each matching an is or get accessor and a set accessor in this
     * class.
     */
    public static String[] getMethods() {
        return new String[] {
            "MetaName", "Separator", "ReverseOrder", "MaxDepth" };
    }
}
