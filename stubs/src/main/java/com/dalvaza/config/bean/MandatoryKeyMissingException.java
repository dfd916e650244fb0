/* Stand-in for the host platform's component API (the platform that loads connectors is not available here). */
package com.dalvaza.config.bean;

/** A mandatory configuration key was left empty. */
public class MandatoryKeyMissingException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private String configKey;

    public MandatoryKeyMissingException(String message) { super(message); }

    public void defineConfigKey(String key) { this.configKey = key; }
    public String getConfigKey() { return configKey; }

    @Override
    public String getMessage() {
        return configKey == null ? super.getMessage() : "[" + configKey + "] " + super.getMessage();
    }
}
