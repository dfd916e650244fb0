package com.dalvaza.papi.framework.connectors.example.multithreadedFilesystem;

import com.dalvaza.config.bean.IsHidden;
import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.papi.framework.connectors.RootPathConfig;

import java.io.File;

/**
 * This configuration class represents the startup folder to crawl on the filesystem
 */
public class FilesystemConnectorRootPathConfig extends RootPathConfig {
	protected File file;
	
	/**
	 * In order to keep multi-configuration, we need to override to setRootKey methods (String and File).
	 * The polymorphism of bean keeps the context of file elsewhere, allowing the setRootKey(File) method
	 * to be called.
	 */
	@IsHidden(true)
	@Override
	public void setRootKey(String startupFolder) {
		// Routes the string form through the File overload so both setters share validation and
		// normalisation.
		setRootKey(new File(startupFolder));
	}
	
	@PropertyLabel("Startup folder")
	@PropertyDescription("String representation of the startup folder")
	@IsMandatory(true)
	public void setRootKey(File file) throws IllegalArgumentException {
		// Rejects an empty path before it would resolve to the working directory.
		if (file.getPath().length() == 0)
			throw new IllegalArgumentException("empty RootKey");
		String path = file.getAbsolutePath();
		// Strips one trailing separator but keeps a lone root such as "/", e.g. "/data/" becomes
		// "/data".
		if (path.length() > 1 && path.charAt(path.length() - 1) == File.separatorChar) {
			path = path.substring(0, path.length() - 1);
		}
		super.setRootKey(path);
		// Keeps the File as given, not the normalised absolute string passed to super.
		this.file = file;
	}

	public File getFileRootKey() {
		return file;
	}
}
