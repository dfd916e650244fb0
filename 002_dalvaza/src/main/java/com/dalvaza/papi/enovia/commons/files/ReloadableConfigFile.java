/*
 * Loads a typed configuration from a ReloadableFile: the file tracks whether a newer version
 * exists, and get() reads its full text and hands it to the serializer.
 */
package com.dalvaza.papi.enovia.commons.files;

import com.dalvaza.papi.enovia.commons.serialization.Serializer;

import java.io.InputStream;
import java.io.Serializable;

import org.apache.commons.io.IOUtils;

public class ReloadableConfigFile<C extends Serializable> {

	private final ReloadableFile file;
	private final Serializer<C> serializer;

	public ReloadableConfigFile(ReloadableFile file,Serializer<C> serializer) {
		this.file = file;
		this.serializer = serializer;
	}
	
	public boolean isNewVersionAvailable(){
		return file.isNewVersionAvailable();
	}
	
	public String getURL(){
		return file.getURL();
	}
	
	/**
	 * Each call rereads the source through getInputStream(), which resets the file's change
	 * tracking. IOUtils.toString(InputStream) decodes with the platform default charset.
	 */
	public C get() throws Exception {
		InputStream is = this.file.getInputStream();
		String content = IOUtils.toString(is);
		is.close();
		return serializer.deserialize(content);
	}
	
}
