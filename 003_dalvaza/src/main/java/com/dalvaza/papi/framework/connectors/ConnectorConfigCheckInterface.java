package com.dalvaza.papi.framework.connectors;

/**
 * This interface has to be implemented by the connector implementer.
 * It allows an implementer to perform checks on the configuration and on his data source.
 */
public interface ConnectorConfigCheckInterface extends com.dalvaza.papi.framework.connectors.v10.ConnectorConfigCheckInterface {

}
