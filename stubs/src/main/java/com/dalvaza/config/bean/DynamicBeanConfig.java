/* Stand-in for the host platform's component API (the platform that loads connectors is not available here). */
package com.dalvaza.config.bean;

import java.util.LinkedHashMap;
import java.util.Map;

/** A configuration bean that may hold properties beyond its setters. */
public abstract class DynamicBeanConfig {
    private final Map<String, Object> dynamicValues = new LinkedHashMap<String, Object>();

    public ConfigPropertyDefinition[] getPropertiesDefinition() throws Exception {
        return new ConfigPropertyDefinition[0];
    }

    public Object getDynamicValue(String name) { return dynamicValues.get(name); }
    public void setDynamicValue(String name, Object value) { dynamicValues.put(name, value); }
}
