/*
 * Stores and reads named checkpoints, either as raw XML strings or as objects converted to and
 * from XML, with write overloads that also take a global flag.
 */
package com.dalvaza.papi.enovia.commons.ctx.api;

public interface CheckPointHelper {

	void setCheckPoint(String fileName,String xmlContent) throws Exception;

	void setCheckPoint(String fileName ,String xmlContent,boolean global) throws Exception;

	String getCheckPoint(String fileName) throws Exception;
	
	<CP> void setXmlCheckPoint(String fileName, CP object) throws Exception;

	<CP> void setXmlCheckPoint(String fileName, CP object, boolean global) throws Exception;
	
	<CP> CP getXmlCheckPoint(String fileName, Class<CP> checkPointClass) throws Exception;
	
}
