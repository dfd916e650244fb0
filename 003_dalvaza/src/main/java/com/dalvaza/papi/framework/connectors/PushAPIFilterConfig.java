/*
 * Configuration of one PushAPI filter, giving the component class to load and whether it is used.
 * DefaultImpl keeps both values in fields and leaves filters enabled unless set otherwise. The
 * annotations on its setters mark each property mandatory and give its label, description and
 * value type.
 */
package com.dalvaza.papi.framework.connectors;

import com.dalvaza.config.bean.BeeKeyValueType;
import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.CVComponent;
import com.dalvaza.mercury.component.config.CVComponentConfig;

public interface PushAPIFilterConfig extends CVComponentConfig, CVComponent
{
	public void setComponentClassName(String className);
	public String getComponentClassName();

	public void setEnabled(boolean enabled);
	public boolean getEnabled();

	public static class DefaultImpl implements PushAPIFilterConfig
	{
		protected String className;
		/**
		 * Starts true, so PushAPIFilters applies a freshly built config until it is disabled.
		 */
		protected boolean enabled=true;

		@Override
		@IsMandatory(true)
		@PropertyLabel("Component filter class name")
		@PropertyDescription("Hidden component filter class name")
		@BeeKeyValueType("hidden")
		public void setComponentClassName(String className) { this.className=className; }

		@Override
		public String getComponentClassName() { return this.className;	}

		@Override
		@IsMandatory(true)
		@PropertyLabel("Enable this PushAPI filter")
		@PropertyDescription("Enable this <code>PushAPI</code> filter")
		@BeeKeyValueType("boolean")
		public void setEnabled(boolean enabled) { this.enabled=enabled; }

		@Override
		public boolean getEnabled() { return this.enabled; }
	}
}
