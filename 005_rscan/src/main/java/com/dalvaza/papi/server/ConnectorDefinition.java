package com.dalvaza.papi.server;

/**
 * A connector as the Push API server knows it: its name and the host and port of the Push API
 * server it pushes to.
 */
public class ConnectorDefinition {
    public String name;
    public String papiHost;
    /**
     * The port is kept as text, exactly as given.
     */
    public String papiPort;
}
