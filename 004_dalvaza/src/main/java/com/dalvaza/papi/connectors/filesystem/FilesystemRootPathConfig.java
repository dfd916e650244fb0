/*
 * Holds the settings for one filesystem root: its start path, how public URLs are built for
 * documents under it, and an optional connectivity entry for custom schemes. The reader,
 * direct-I/O, authentication, domain and KDC getters all go through getConnectivityConfig0. Each
 * one checks the concrete type of that first entry and falls back to a fixed default when the
 * entry is missing or of another type. checkConfig enforces that at most one connectivity entry is
 * declared and delegates the check to that entry.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.config.bean.ArrayCount;
import com.dalvaza.config.bean.ConfigurationException;
import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.Path;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.papi.framework.connectors.RootPathConfig;

import java.io.File;

public class FilesystemRootPathConfig extends RootPathConfig {
    /**
     * Starts as a fresh default object, so getPublicUrlTransformation is non-null unless the
     * setter is given null. The source adapter tolerates a null value.
     */
    protected PublicUrlTransformationConfig transformation = new PublicUrlTransformationConfig();
    /**
     * May stay null when the optional property is never set; checkConfig allows null, empty or one
     * element.
     */
    protected FileInterfaceConfig connectivityConfig[];
    
    @PropertyLabel("Public URL transformation")
    @PropertyDescription("How the publicUrl is produced for each root")
    @IsMandatory(false)
    public void setPublicUrlTransformation(PublicUrlTransformationConfig newValue) {
        transformation = newValue;
    }
    
    public PublicUrlTransformationConfig getPublicUrlTransformation() {
        return transformation;
    }
    
    @Override
    @PropertyLabel("Root path")
    @PropertyDescription("Root starting path")
    @Path
    @IsMandatory(true)
    public void setRootKey(String file) throws IllegalArgumentException {
        // An empty string is rejected before any cleanup, so super.setRootKey never receives an
        // empty path.
        if (file.length()==0) throw new IllegalArgumentException("empty RootKey");
        String path = file;
        // When cleanup is allowed, trailing separators are stripped but at least one character is
        // kept: with '/' as separator, "/data//" becomes "/data" while "/" stays "/".
        if (FilesystemConnectorConfig.mayCleanupPath(path)) {
            while(path.length()>1 && path.charAt(path.length()-1)==File.separatorChar) path = path.substring(0, path.length()-1);
        }
        super.setRootKey(path);
    }

    public FileInterfaceConfig[] getConnectivityConfig() {
        return connectivityConfig;
    }
    
    /**
     * Returns the first element, or null when the array is null or empty. Every typed getter below
     * reads only this element.
     */
    public FileInterfaceConfig getConnectivityConfig0() {
        FileInterfaceConfig cfgs[] = getConnectivityConfig();
        if (cfgs!=null && cfgs.length>0) return cfgs[0];
        return null;
    }
    
    @IsMandatory(false)
    @PropertyLabel("Connectivity configuration")
    @PropertyDescription("Connectivity configuration for custom schemes")
    @ArrayCount(1)
    public void setConnectivityConfig(FileInterfaceConfig[] config) {
        connectivityConfig = config;
    }

    /**
     * A null or empty array passes; a single entry runs its own check with the same useNow flag;
     * two or more entries fail.
     */
    public void checkConfig(boolean useNow) throws ConfigurationException, Exception {
        FileInterfaceConfig[] elts = getConnectivityConfig();
        if (elts!=null) {
            if (elts.length==1) elts[0].checkConfig(useNow);
            else if (elts.length>1) throw new ConfigurationException(
                "ConnectivityConfig must not declare more thna one configuration"
            );
        }
    }

    /**
     * Returns true when there is no entry or the entry is not a FileWrapperConfig.
     */
    public boolean getUseNativeReaders() {
        FileInterfaceConfig schemeConfig = getConnectivityConfig0();
        if (schemeConfig!=null&&schemeConfig instanceof FileWrapperConfig) {
            FileWrapperConfig fileWrapperConfig = FileWrapperConfig.class.cast(schemeConfig);
            return fileWrapperConfig.getUseNativeReaders();
        } else return true;
    }
    
    /**
     * Returns false when there is no entry or the entry is not a FileWrapperConfig.
     */
    public boolean getUseDirectIO() {
        FileInterfaceConfig schemeConfig = getConnectivityConfig0();
        if (schemeConfig!=null&&schemeConfig instanceof FileWrapperConfig) {
            FileWrapperConfig fileWrapperConfig = FileWrapperConfig.class.cast(schemeConfig);
            return fileWrapperConfig.getUseDirectIO();
        } else return false;
    }
    
    /**
     * Only a FileConfigAuth entry carries authentication; any other entry, or none, gives null.
     */
    public AuthConfig getAuthConfig() {
        FileInterfaceConfig schemeConfig = getConnectivityConfig0();
        if (schemeConfig!=null&&schemeConfig instanceof FileConfigAuth) {
            FileConfigAuth fileConfigAuth = FileConfigAuth.class.cast(schemeConfig);
            return fileConfigAuth.getAuthentication();
        } else return null;
    }
    
    /**
     * Yields a domain only when the authentication is an ImpersonateConfig, otherwise null.
     */
    public String getAuthDomain() {
        AuthConfig authConfig = getAuthConfig();
        if (authConfig!=null&&authConfig instanceof ImpersonateConfig) {
            ImpersonateConfig config = ImpersonateConfig.class.cast(authConfig);
            return config.getDomain();
        } else return null;
    }
    
    /**
     * Yields a KDC only when the authentication is an ImpersonateConfigKerberos, otherwise null.
     */
    public String getKDC() {
        AuthConfig authConfig = getAuthConfig();
        if (authConfig!=null&&authConfig instanceof ImpersonateConfigKerberos) {
            ImpersonateConfigKerberos config = ImpersonateConfigKerberos.class.cast(authConfig);
            return config.getKDC();
        } else return null;
    }
    
    /**
     * Builds a new array of property names on each call.
     */
    public static String getMethods() [] {
        return new String[] {"RootKey","Folder","PublicUrlTransformation","ConnectivityConfig"};
    }
}
