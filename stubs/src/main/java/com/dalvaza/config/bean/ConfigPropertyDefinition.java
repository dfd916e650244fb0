/* Stand-in for the host platform's component API (the platform that loads connectors is not available here). */
package com.dalvaza.config.bean;

/** Describes one dynamic configuration property. */
public class ConfigPropertyDefinition {
    private final String name;
    private final Class<?> type;

    public ConfigPropertyDefinition(String name, Class<?> type) { this.name = name; this.type = type; }
    public String getName() { return name; }
    public Class<?> getType() { return type; }
}
