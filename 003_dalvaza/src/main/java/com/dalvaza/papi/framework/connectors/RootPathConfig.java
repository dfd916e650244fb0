/*
 * Holds one root path setting of a multithreaded connector: the key a scan starts from, and
 * whether that key names a folder. The setter annotations make the root key mandatory and the
 * folder flag optional, which then stays false.
 */
package com.dalvaza.papi.framework.connectors;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;

/**
 * One root path of a multithreaded connector: the key the scan starts from.
 */
public class RootPathConfig {
    protected String rootKey;
    protected boolean folder;

    public String getRootKey() {
        return rootKey;
    }

    @IsMandatory(true)
    @PropertyLabel("Root key")
    @PropertyDescription("The key the scan starts from")
    public void setRootKey(String rootKey) {
        this.rootKey = rootKey;
    }

    public boolean isFolder() {
        return folder;
    }

    @IsMandatory(false)
    @PropertyLabel("Folder")
    @PropertyDescription("The root key names a folder")
    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    /**
     * Lists the property names, each matching a setter name without its "set" prefix.
     */
    public static String[] getMethods() {
        return new String[] { "RootKey", "Folder" };
    }
}
