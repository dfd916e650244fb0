/*
 * Maps a requested version to one of three client implementations. For an unknown version it
 * probes the server: it builds the V4 client and pings it. It keeps that client unless the ping
 * fails with InvalidCommandErrorException, in which case it builds the V2 client. The two
 * interface methods that take a version pass it through; the one without passes PAPI_UNKNOWN,
 * which takes the probing branch. The V2 client takes no protocol, so both paths to it first check
 * that HTTP was asked for.
 */
package com.dalvaza.papi.helper;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * The factory used unless another is set: builds the client of the asked version, and when the
 * version is unknown tries the V4 protocol first and falls back to V2 if the server rejects it.
 */
public class DefaultFactory implements FactoryImpl
{
    @Override
    public PushAPI createHttp(PushAPIVersion version, String host, String port, String connectorName, String connectorType, String login, String password)
        throws PushAPIException
    {
        return create(Protocol.HTTP, version, host, port, connectorName, connectorType, login, password);
    }

    @Override
    public PushAPI createHttps(PushAPIVersion version, String host, String port, String connectorName, String connectorType, String login, String password)
        throws PushAPIException
    {
        return create(Protocol.HTTPS, version, host, port, connectorName, connectorType, login, password);
    }

    @Override
    public PushAPI createHttp(String host, String port, String connectorName, String connectorType, String login, String password)
        throws PushAPIException
    {
        return create(Protocol.HTTP, PushAPIVersion.PAPI_UNKNOWN, host, port, connectorName, connectorType, login, password);
    }

    protected PushAPI create(Protocol protocol, PushAPIVersion version, String host, String port, String connectorName, String connectorType, String login, String password)
        throws PushAPIException
    {
        switch (version) {
        case PAPI_V2:
            checkHttp(protocol, version);
            return new com.dalvaza.papi.helper.http.V2.HttpPushAPI(host, port, connectorName, connectorType, login, password);
        case PAPI_V4:
            // PAPI_V4 is served by the client in the V3 package and is built without a ping.
            return new com.dalvaza.papi.helper.http.V3.HttpPushAPI(protocol, host, port, connectorName, connectorType, login, password);
        case PAPI_REPLAY:
            try {
                // A non-numeric port fails here with NumberFormatException and is wrapped like the
                // I/O errors.
                return new com.dalvaza.papi.helper.http.replay.HttpPushAPI(protocol, host, Integer.parseInt(port), null,
                    connectorName, connectorType, login, password, null);
            } catch (IOException | URISyntaxException | NumberFormatException e) {
                throw new PushAPIException("cannot create replay PushAPI for " + host + ":" + port, e);
            }
        default:
            try {
                PushAPI v4 = new com.dalvaza.papi.helper.http.V3.HttpPushAPI(protocol, host, port, connectorName, connectorType, login, password);
                // Ping errors other than an unsupported command propagate unchanged, so an
                // unreachable server fails creation.
                v4.ping();
                return v4;
            } catch (InvalidCommandErrorException e) {
                checkHttp(protocol, PushAPIVersion.PAPI_V2);
                return new com.dalvaza.papi.helper.http.V2.HttpPushAPI(host, port, connectorName, connectorType, login, password);
            }
        }
    }

    private static void checkHttp(Protocol protocol, PushAPIVersion version) throws PushAPIException
    {
        if (protocol != Protocol.HTTP)
            throw new PushAPIException(version + " supports " + Protocol.HTTP + " only");
    }
}
