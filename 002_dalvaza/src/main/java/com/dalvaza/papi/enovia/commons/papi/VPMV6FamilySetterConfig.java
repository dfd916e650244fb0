/*
 * Configuration bean with no settings of its own; its constructor registers VPMV6FamilySetter as
 * the component class that the framework creates from this config.
 */
package com.dalvaza.papi.enovia.commons.papi;

import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.framework.connectors.PushAPIFilterConfig;

@PropertyLabel("VPMV6FamilySetter")
@CVComponentDescription("VPMV6FamilySetter")
@CVComponentConfigClass(configClass = VPMV6FamilySetterConfig.class)
public class VPMV6FamilySetterConfig extends PushAPIFilterConfig.DefaultImpl {
	
	public VPMV6FamilySetterConfig() throws Exception {
		setComponentClassName(VPMV6FamilySetter.class.getName());
	}

}
