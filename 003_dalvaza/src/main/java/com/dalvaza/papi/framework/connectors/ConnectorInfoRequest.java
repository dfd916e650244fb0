package com.dalvaza.papi.framework.connectors;

import com.dalvaza.config.bean.ConfigPropertyDefinition;
import com.dalvaza.config.bean.DynamicBeanConfig;

/**
 * The connector info request, this is the dynamic bean used to store property values
 * of the user request. By default it defines no properties and ignores set values.
 */
public class ConnectorInfoRequest extends DynamicBeanConfig {
    public ConfigPropertyDefinition[] getPropertiesDefinition() throws Exception {
        // The array is empty, so the bean exposes no properties.
        return new ConfigPropertyDefinition[0];
    }

    /**
     * Values are thrown away, so reading a property back never returns what was set.
     */
    public void setProperty(String name, String[]values) {

    }
}
