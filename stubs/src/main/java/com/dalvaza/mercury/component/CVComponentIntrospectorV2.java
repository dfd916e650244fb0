/* Stand-in for the host platform's component API (the platform that loads connectors is not available here). */
package com.dalvaza.mercury.component;

import com.dalvaza.mercury.component.config.CVComponentConfig;

/** Second version of the introspector contract: a query may also be asked for one scan mode. */
public interface CVComponentIntrospectorV2 extends CVComponentIntrospector {
    Object execute(CVComponentConfig componentConfig, IntrospectionQuery query, String scanMode, CVComponentConfig scanModeConfig) throws Exception;
}
