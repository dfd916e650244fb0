/* Stand-in for the host platform's component API (the platform that loads connectors is not available here). */
package com.dalvaza.mercury.component.config;

/** Marks a configuration that the platform may show with sample values. */
public interface CVComponentConfigSamplify {
}
