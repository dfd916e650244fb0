/*
 * Configuration for VPMV6Filter, holding the list of URIs whose documents, and related documents,
 * are let through. The constructor registers the filter class by name.
 */
package com.dalvaza.papi.enovia.commons.papi;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.framework.connectors.PushAPIFilterConfig;

@PropertyLabel("VPMV6Filter")
@CVComponentDescription("VPMV6Filter")
@CVComponentConfigClass(configClass = VPMV6FilterConfig.class)
public class VPMV6FilterConfig extends PushAPIFilterConfig.DefaultImpl {
	
	public VPMV6FilterConfig() throws Exception {
		setComponentClassName(VPMV6Filter.class.getName());
	}
	
	/**
	 * Empty by default; VPMV6Filter treats an empty set as keeping every document.
	 */
	private String[] uris2Keep = new String[] {};

	public String[] getUris2Keep() {
		return uris2Keep;
	}

	/**
	 * Marks the setting as optional in the configuration.
	 */
	@IsMandatory(false)
	public void setUris2Keep(final String[] uris2Keep) {
		this.uris2Keep = uris2Keep;
	}

}
