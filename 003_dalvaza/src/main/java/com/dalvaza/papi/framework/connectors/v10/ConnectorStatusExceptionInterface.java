/*
 * Exposes an exception tied to connector status; Connector returns null.
 */
package com.dalvaza.papi.framework.connectors.v10;

public interface ConnectorStatusExceptionInterface {
  Exception getStatusException();
}
