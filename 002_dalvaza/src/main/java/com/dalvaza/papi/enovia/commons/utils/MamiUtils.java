package com.dalvaza.papi.enovia.commons.utils;

import com.dalvaza.papi.enovia.commons.protocols.URLPathResolver;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * MamiUtils
 *
 */
public abstract class MamiUtils {

	/**
	 * Method returning connector's build directory.
	 * 
	 * @param connectorName
	 * @return
	 */
	public static File getConnectorBuildDir(final String connectorName) throws Exception
	{
		File dataBuildFolder = URLPathResolver.resolvePathRW("data:///build/"); //$NON-NLS-1$
		if(!dataBuildFolder.exists())
			dataBuildFolder.mkdir();
		File connectorBuildFolder = new File(dataBuildFolder, connectorName);
		if(!connectorBuildFolder.exists()) // create build folder for connector if don't exist
      connectorBuildFolder.mkdir();
		
	  return connectorBuildFolder;
	}
	
	/**
	 * Method get a initialize a file using the appropriated resolver depends of the URI scheme
	 * 
	 * @param filePath 
	 * @return
	 */
	public static File getFile(final String filePath, final String connectorName, final boolean forWriting) throws Exception
	{
		String filePathFixed = StringUtils.replace(filePath, "$(connector)", connectorName); //$NON-NLS-1$
		File file = forWriting ? URLPathResolver.resolvePathRW(filePathFixed) : URLPathResolver.resolvePathRO(filePathFixed);
		return file;
	}

}
