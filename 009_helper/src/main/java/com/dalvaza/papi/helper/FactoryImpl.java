/*
 * Three ways to obtain a Push API client: HTTP or HTTPS for a given version, or HTTP with no
 * version, which DefaultFactory resolves by probing the server.
 */
package com.dalvaza.papi.helper;

/**
 * Creates the Push API clients behind PushAPIFactory.
 */
public interface FactoryImpl
{
    PushAPI createHttp(PushAPIVersion version, String host, String port, String connectorName, String connectorType, String login, String password)
        throws PushAPIException;

    PushAPI createHttps(PushAPIVersion version, String host, String port, String connectorName, String connectorType, String login, String password)
        throws PushAPIException;

    PushAPI createHttp(String host, String port, String connectorName, String connectorType, String login, String password)
        throws PushAPIException;
}
