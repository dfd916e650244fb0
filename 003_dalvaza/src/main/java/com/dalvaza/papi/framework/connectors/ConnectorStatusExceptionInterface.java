/*
 * Re-exports the v10 ConnectorStatusExceptionInterface in this package, adding no members.
 */
package com.dalvaza.papi.framework.connectors;

public interface ConnectorStatusExceptionInterface extends com.dalvaza.papi.framework.connectors.v10.ConnectorStatusExceptionInterface {

}
