/*
 * Configuration for PartDump with no settings of its own; its constructor records PartDump as the
 * component class, tying this config to that filter.
 */
package com.dalvaza.papi.enovia.commons.papi;

import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.framework.connectors.PushAPIFilterConfig;

@PropertyLabel("PartDump")
@CVComponentConfigClass(configClass = PartDumpConfig.class)
@CVComponentDescription("PartDump")
public class PartDumpConfig extends PushAPIFilterConfig.DefaultImpl {

	public PartDumpConfig() throws Exception {
		super();
		this.setComponentClassName(PartDump.class.getName());
	}
}
