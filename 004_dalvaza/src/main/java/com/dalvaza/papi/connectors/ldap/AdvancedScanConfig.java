/*
 * Holds two scan options as a configuration bean: whether each scan reprocesses every document and
 * whether documents that no longer exist are dropped from the index.
 */
package com.dalvaza.papi.connectors.ldap;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.mercury.component.config.CVComponentConfig;

public class AdvancedScanConfig implements CVComponentConfig {

	/**
	 * By default scans are incremental and index cleanup is on.
	 */
	boolean fullScan = false;
	boolean cleanIndex = true;
	
	@IsMandatory(true)
	@PropertyDescription(value="If false, the connector will index only new and modified documents since last scan.")
	public void setFullScan(boolean fullScan) {
		this.fullScan = fullScan;
	}
	
	public boolean isFullScan() {
		return(fullScan);
	}

	@IsMandatory(true)
	@PropertyDescription(value="If true, the connector will remove from the index the documents that do not exist anymore.")
	public void setCleanIndex(boolean cleanIndex) {
		this.cleanIndex = cleanIndex;
	}
	
	public boolean isCleanIndex() {
		return(cleanIndex);
	}
	
	/**
	 * Property names, each being a setter name without its set prefix, in the order the setters
	 * are declared.
	 */
	public static String[] getMethods() {
		return new String[]{ "FullScan", "CleanIndex"};
	}
}
