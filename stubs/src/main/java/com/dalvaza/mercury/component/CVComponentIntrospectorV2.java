/* Stand-in for the host platform's component API (the platform that loads connectors is not available here). */
package com.dalvaza.mercury.component;

/** Second version of the introspector contract; the platform calls it the same way. */
public interface CVComponentIntrospectorV2 extends CVComponentIntrospector {
}
