/*
 * Nine connector lifecycle states; ConnectorState.setStatus restricts transitions between them.
 */
package com.dalvaza.papi.framework.connectors;

public enum ConnectorStatus {
	NOT_INITIALIZED,
	IDLE,
	WORKING,
	SUSPENDED, SUSPENDING, ABORTING, RESUMING, ERROR, DISABLED,
}
