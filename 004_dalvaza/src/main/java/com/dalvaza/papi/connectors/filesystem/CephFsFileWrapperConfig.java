/*
 * Configuration bean for a CephFS root. It adds a monitor address and a list of raw Ceph option
 * pairs to the authentication settings it inherits. getMethods lists the property names in display
 * order, with the Ceph ones before those of FileConfigAuth. checkConfig accepts any state without
 * checking.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.config.bean.ConfigurationException;
import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration class for CephFsFile
 */
@PropertyLabel("CephFs advanced settings")
@CVComponentConfigClass(configClass=CephFsFileWrapperConfig.class)
public class CephFsFileWrapperConfig
extends FileConfigAuth
implements FileInterfaceConfig {

    /**
     * One raw Ceph option. Its name and value are passed to CephMount.conf_set when the mount is
     * set up, and both are optional.
     */
    public static class KeyValue {
        protected String key;
        protected String value;

        @IsMandatory(false)
        @PropertyLabel("Configuration key")
        @PropertyDescription("Configuration key")
        public void setKey(final String key) {
            this.key = key;
        }
        public String getKey() {
            return this.key;
        }

        @IsMandatory(false)
        @PropertyLabel("Configuration value")
        @PropertyDescription("Configuration value")
        public void setValue(final String value) {
            this.value = value;
        }
        public String getValue() {
            return this.value;
        }


        public static String[] getMethods() {
            return new String[] { "Key", "Value"};
        }
    }

    protected String monitor;
    protected KeyValue[] cephConfig;

    /**
     * Builds the property order: 'Monitor', 'CephConfig', then every name returned by
     * FileConfigAuth.getMethods, in that order.
     */
    public static String[] getMethods() {
        String[] authMeth = FileConfigAuth.getMethods();
        List<String> meths = new ArrayList<String>();
        meths.add("Monitor");
        meths.add("CephConfig");
        for(String s : authMeth) {
            meths.add(s);
        }
        return meths.toArray(new String[0]);
    }

    /**
     * Applied as the mon_host option only when non-empty; otherwise mon_host is left unset on the
     * mount.
     */
    @IsMandatory(false)
    @PropertyLabel("Monitor address")
    @PropertyDescription("Ceph monitor address")
    public void setMonitor(final String monitor) {
        this.monitor = monitor;
    }
    public String getMonitor() {
        return this.monitor;
    }

    /**
     * Entries are applied in array order, after monitor and key. Null means there are no extra
     * options.
     */
    @PropertyLabel("Ceph configuration settings")
    @PropertyDescription("Ceph configuration settings, as key/value config")
    @IsMandatory(false)
    public void setCephConfig(final KeyValue[] config) {
        this.cephConfig = config;
    }
    public KeyValue[] getCephConfig() {
        return this.cephConfig;
    }

    @Override
    public void checkConfig(boolean resolveOnline)
    throws ConfigurationException, Exception {
    }
}
