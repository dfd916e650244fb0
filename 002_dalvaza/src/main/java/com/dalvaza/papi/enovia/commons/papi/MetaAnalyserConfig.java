/*
 * Configuration for MetaAnalyser: holds the string used to replace empty meta and directive
 * values, "empty" unless set, and its constructor records MetaAnalyser as the component class this
 * config builds.
 */
package com.dalvaza.papi.enovia.commons.papi;

import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.framework.connectors.PushAPIFilterConfig;

@PropertyLabel("MetaAnalyser")
@CVComponentDescription("MetaAnalyser")
@CVComponentConfigClass(configClass = MetaAnalyserConfig.class)
public class MetaAnalyserConfig extends PushAPIFilterConfig.DefaultImpl {

	private String valueIfEmpty = "empty";

	public MetaAnalyserConfig() throws Exception {
		super();
		this.setComponentClassName(MetaAnalyser.class.getName());
	}

	public String getValueIfEmpty() {
		return valueIfEmpty;
	}

	public void setValueIfEmpty(String valueIfEmpty) {
		this.valueIfEmpty = valueIfEmpty;
	}

}
