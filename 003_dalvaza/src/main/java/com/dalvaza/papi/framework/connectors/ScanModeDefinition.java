package com.dalvaza.papi.framework.connectors;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface ScanModeDefinition {

	/**
	 * The short name to use for the scan mode.
	 * <p><b>For example:</b><pre>
	 * &commat;ScanModeDefinition(name="my_mode")
	 * </pre>
	 */
	public String name();

	// Empty by default when the scan mode has no description.
	public String description() default "";

	/**
	 * The config class of the scan mode.
	 * <p><b>If unspecified:</b><pre>
	 * class ScanModeConfigNone {...}
	 * </pre>
	 * which means that your custom scan mode does not need more configuration options.
	 */
	public Class<?> configClass() default ScanModeConfigNone.class;

	/**
	 * The scan mode workflow. Unspecified means <code>SCAN_BASED</code>.
	 */
	public ConnectorCapabilities.Workflow workflow() default ConnectorCapabilities.Workflow.SCAN_BASED;

}
