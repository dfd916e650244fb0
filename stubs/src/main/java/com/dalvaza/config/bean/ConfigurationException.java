/* Stand-in for the host platform's component API (the platform that loads connectors is not available here). */
package com.dalvaza.config.bean;

/** A configuration was refused; names the key at fault when one is known. */
public class ConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;
    private String configKey;

    public ConfigurationException(String message) { super(message); }
    public ConfigurationException(String message, Throwable cause) { super(message, cause); }
    public ConfigurationException(Throwable cause) { super(cause); }

    public void defineConfigKey(String key) { this.configKey = key; }
    public void setConfigKey(String key) { this.configKey = key; }
    public String getConfigKey() { return configKey; }

    @Override
    public String getMessage() {
        return configKey == null ? super.getMessage() : "[" + configKey + "] " + super.getMessage();
    }
}
