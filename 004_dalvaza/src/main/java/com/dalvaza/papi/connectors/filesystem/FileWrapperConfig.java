/*
 * Advanced filesystem settings that add two read options, native readers and direct I/O, to the
 * authentication-domain settings they inherit. The native-reader default follows whether
 * FilesystemContentStream reports native readers. checkConfig rejects direct I/O without native
 * readers, and native readers where none are present. getMethods lists the property names, these
 * two first and then those of FileConfigAuth.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.config.bean.BooleanChecked;
import com.dalvaza.config.bean.ConfigurationException;
import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;

import java.util.ArrayList;
import java.util.List;

@PropertyLabel("Filesystem advanced settings")
@CVComponentConfigClass(configClass=FileWrapperConfig.class)
public class FileWrapperConfig extends FileConfigAuthDomain implements FileInterfaceConfig {

	/**
	 * On exactly when native readers are present, so a config that never sets it passes the second
	 * check in checkConfig.
	 */
	protected boolean useNativeReaders = FilesystemContentStream.hasNativeReaders();
	protected boolean useDirectIO = false;

	@PropertyLabel("Use native readers")
	@PropertyDescription("Uses native readers (better performance, remote data storage friendly)")
	@IsMandatory(false)
	public void setUseNativeReaders(BooleanChecked value) {
		useNativeReaders = value.booleanValue();
	}

	public boolean getUseNativeReaders() {
		return useNativeReaders;
	}


	@PropertyLabel("Use direct I/O")
	@PropertyDescription("Uses direct I/O (does not use/fill system file cache ; limited filesystems, requires native readers)")
	@IsMandatory(false)
	public void setUseDirectIO(BooleanChecked useDirectIO) {
		this.useDirectIO = useDirectIO.booleanValue();
	}

	public boolean getUseDirectIO() {
		return useDirectIO;
	}


  @Override
	public void checkConfig(boolean useNow) throws ConfigurationException,
			Exception {
    // With direct I/O on and native readers off, this check fires first, even if native readers
    // are also missing.
    if (getUseDirectIO() && !getUseNativeReaders()) {
      throw new ConfigurationException("direct I/O mode requires native readers to be enabled");
    }
    if (getUseNativeReaders() && !FilesystemContentStream.hasNativeReaders()) {
      throw new ConfigurationException("UseNativeReaders feature is not available");
    }
	}

  public static String[] getMethods() {
    String[] authMeth = FileConfigAuth.getMethods();
    List<String> meths = new ArrayList<String>();
    meths.add("UseNativeReaders");
    meths.add("UseDirectIO");
    for (String s: authMeth) {
      meths.add(s);
    }
    return meths.toArray(new String[0]);
  }
}
