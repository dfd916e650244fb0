/* Stand-in for the host platform's component API (the platform that loads connectors is not available here). */
package com.dalvaza.mercury.component;

import com.dalvaza.mercury.component.config.CVComponentConfig;

public interface CVComponentIntrospector {
    Object execute(CVComponentConfig componentConfig, IntrospectionQuery query) throws Exception;
}
