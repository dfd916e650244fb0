/*
 * Holds the settings of the file-attaching filter: the meta names whose values are taken as file
 * names (default only attach_url) and whether each attached part becomes master (default false).
 * The constructor records MyPushAPIFilter as the component class, so building from this config
 * yields that filter.
 */
package com.dalvaza.papi.framework.connectors.papiplugins.sample.sample5;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.framework.connectors.PushAPIFilterConfig;

@PropertyLabel("My PushAPI Filter Config Sample: File or URL Attach Part From a Meta")
@CVComponentConfigClass(
		configClass = MyPushAPIFilterConfig.class)
public class MyPushAPIFilterConfig extends PushAPIFilterConfig.DefaultImpl {
	protected String []metaNames={ "attach_url"};
	protected boolean master=false;


	public MyPushAPIFilterConfig() {
		setComponentClassName(MyPushAPIFilter.class.getName());
	}

	@IsMandatory(false)
	@PropertyDescription("List of meta names to be used as filename or URL")
	public void setMetas( String []metaNames) {
		this.metaNames = metaNames;
	}

	public String[] getMetas() {
		return metaNames;
	}

	@IsMandatory(false)
	@PropertyDescription("Set as master, replacing existing part if any")
	public void setMaster( boolean master) {
		this.master=master;
	}

	public boolean getMaster() {
		return master;
	}


	/**
	 * The returned names match the setMetas/getMetas and setMaster/getMaster pairs; a new property
	 * needs its own entry here.
	 */
	public static String[] getMethods() {
		return (new String[] {
				"Metas", "Master",
		});
	}
}
