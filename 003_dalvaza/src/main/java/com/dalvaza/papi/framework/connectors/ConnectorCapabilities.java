package com.dalvaza.papi.framework.connectors;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotation which tells PAPI abilities this connector can fulfill.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConnectorCapabilities {
    public static enum Workflow { 
        SCAN_BASED("scan-based"), 
        PERMANENT_WORK("permanent-work");
        private final String text;
        /**
         * toString returns the hyphenated text, for example "scan-based", not the constant name.
         */
        Workflow(String s) {text = s;}
        
        @Override
        public String toString() {return text;}
    }
    public Workflow workflow() default Workflow.SCAN_BASED;
    /**
     * By default a connector declares a single scan mode named "full", the same as
     * Connector.DEFAULT_SCAN_MODE.
     */
    public ScanModeDefinition[] scanModes() default @ScanModeDefinition(name="full");
    public boolean canFetch() default true;
    /**
     * Whether the same connector instance may be used by several papi instances.
     * By default, the connector instances are not allowed to be reentered by several papi instances.<br>
     * You may set this value to true if the instance handles this problem.
     * You'll notably need to verify that the private variables of the class can work correctly
     * through papi instances.
     */
    public boolean isReentrant() default false;
    
}
