/* Stand-in for the host platform's component API (the platform that loads connectors is not available here). */
package com.dalvaza.config.bean;

public class IllegalValueException extends ConfigurationException {
    private static final long serialVersionUID = 1L;
    public IllegalValueException(String message) { super(message); }
}
