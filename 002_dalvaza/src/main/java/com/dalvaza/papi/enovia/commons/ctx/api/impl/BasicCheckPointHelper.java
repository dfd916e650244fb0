/*
 * Implements checkpoints on top of a PushAPI instance. Objects are marshalled to XML by JAXBUtils
 * and stored as strings, and reads go through the string getter before unmarshalling. When no
 * PushAPI was given, writes reach nothing and reads yield null, so callers get null checkpoints
 * instead of errors.
 */
package com.dalvaza.papi.enovia.commons.ctx.api.impl;

import com.dalvaza.papi.enovia.commons.ctx.api.CheckPointHelper;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.enovia.commons.utils.JAXBUtils;

import org.apache.commons.lang3.StringUtils;

public class BasicCheckPointHelper  implements CheckPointHelper {

	private final PushAPI papi;

	public BasicCheckPointHelper(PushAPI papi) {
		this.papi = papi;
	}

	@Override
	public <CP> void setXmlCheckPoint(String fileName, CP object)
			throws Exception {
		setXmlCheckPoint(fileName, object,false);
	}
	
	@Override
	public <CP> void setXmlCheckPoint(String fileName, CP object, boolean global)
	throws Exception {
		setCheckPoint(fileName,JAXBUtils.marshal(object, true),global);
	}

	@Override
	public void setCheckPoint(String fileName,String xmlContent) throws Exception {
		if (papi==null)
			return ;
		// Argument order is reversed here: content first, then name.
		papi.setCheckpoint(xmlContent,fileName);
	}
	
	@Override
	public void setCheckPoint(String fileName ,String xmlContent,boolean global) throws Exception {
		if (papi==null)
			return ;
		papi.setCheckpoint(xmlContent,fileName, global);
	}

	@Override
	public <CP> CP getXmlCheckPoint(String fileName,Class<CP> checkPointClass)
	throws Exception {
		String xmlContent = getCheckPoint(fileName);
		// Null or empty content, as when papi is null, returns null without calling the
		// unmarshaller.
		if (StringUtils.isNotEmpty(xmlContent))
			return  JAXBUtils.unmarshal(checkPointClass, xmlContent);
		else
			return null;
	}

	@Override
	public String getCheckPoint(String fileName) throws Exception {
		if (papi==null)
			return null;
		return papi.getCheckpoint(fileName);
	}

}
