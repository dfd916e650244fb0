/*
 * Deprecated enum listing three synchronization modes: standard, full refresh and light refresh.
 */
package com.dalvaza.papi.framework.connectors;

@Deprecated
public enum SynchronizationMode {
	STANDARD,
	FULL_REFRESH,
	LIGHT_REFRESH,
}
