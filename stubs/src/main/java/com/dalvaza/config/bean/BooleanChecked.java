/* Stand-in for the host platform's component API (the platform that loads connectors is not available here). */
package com.dalvaza.config.bean;

/** A boolean configuration value (a check box in the platform's forms). */
public class BooleanChecked {
    private final boolean value;

    public BooleanChecked(boolean value) { this.value = value; }
    public BooleanChecked(String value) { this.value = Boolean.parseBoolean(value); }

    public static BooleanChecked valueOf(String value) { return new BooleanChecked(value); }
    public boolean booleanValue() { return value; }

    @Override
    public String toString() { return Boolean.toString(value); }
}
