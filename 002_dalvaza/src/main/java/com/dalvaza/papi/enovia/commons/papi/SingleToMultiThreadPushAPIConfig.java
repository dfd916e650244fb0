/*
 * Holds the settings for a PushAPI filter whose component class the constructor registers as
 * SingleToMultiThreadPushAPI. The framework reads and writes the three values through the bean
 * getters and setters, with defaults of 50, 4 and true.
 */
package com.dalvaza.papi.enovia.commons.papi;

import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.framework.connectors.PushAPIFilterConfig;

@PropertyLabel("Single to multithread PushAPI")
@CVComponentDescription(value="If your connector pushes only on one thread this papi filter will multi thread papi calls")
@CVComponentConfigClass(configClass=SingleToMultiThreadPushAPIConfig.class)
public class SingleToMultiThreadPushAPIConfig extends PushAPIFilterConfig.DefaultImpl {

	public SingleToMultiThreadPushAPIConfig() throws Exception {
		// Ties this config to its runtime class by name, so the framework builds a
		// SingleToMultiThreadPushAPI from it.
		setComponentClassName(SingleToMultiThreadPushAPI.class.getName());
	}
	
	/**
	 * The setter stores any int as given, with no range check.
	 */
	private int documentBufferSize = 50;

	public int getDocumentBufferSize() {
		return documentBufferSize;
	}

	public void setDocumentBufferSize(int documentBufferSize) {
		this.documentBufferSize = documentBufferSize;
	}

	/**
	 * Default of four output threads.
	 */
	private int outputThreadCount = 4;

	public int getOutputThreadCount() {
		return outputThreadCount;
	}

	public void setOutputThreadCount(int outputThreadCount) {
		this.outputThreadCount = outputThreadCount;
	}
	
	/**
	 * Defaults to true.
	 */
	private boolean useSingleCalls = true;

	public boolean isUseSingleCalls() {
		return useSingleCalls;
	}

	public void setUseSingleCalls(boolean useSingleCalls) {
		this.useSingleCalls = useSingleCalls;
	}
	
	
}
