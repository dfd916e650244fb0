/*
 * Configuration for RepRefDumper: holds the dump directory path, whose "$(connector)" placeholder
 * RepRefDumper replaces with the connector name before resolving it, and records RepRefDumper as
 * the component class.
 */
package com.dalvaza.papi.enovia.commons.papi;

import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.framework.connectors.PushAPIFilterConfig;

@CVComponentConfigClass(configClass = RepRefDumperConfig.class)
public class RepRefDumperConfig extends PushAPIFilterConfig.DefaultImpl {

	public static final String CONNECTOR_VAR = "$(connector)";

	private String dumpDir = "data:///build/" + CONNECTOR_VAR + "/reps";

	public RepRefDumperConfig() throws Exception {
		super();
		this.setComponentClassName(RepRefDumper.class.getName());
	}

	public String getDumpDir() {
		return dumpDir;
	}

	public void setDumpDir(String dumpDir) {
		this.dumpDir = dumpDir;
	}
}
