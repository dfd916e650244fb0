package com.dalvaza.papi.helper;

import com.dalvaza.papi.helper.http.V3.HttpPushAPI;

/**
 * Factory to create a pushAPI interface using the http protocol.
 */
public class PushAPIFactory
{
    /**
     * Create a HTTP PushAPI.
     * The V3 protocol is tried first; if the server rejects the command, a V2 PushAPI is returned.
     * @param host http server
     * @param port the port to use
     * @param connectorName name of the connector
     * @param connectorType
     * @param login
     * @param password
     * @return A httpPushAPI object
     */
    public static PushAPI createHttp(String host, String port, String connectorName, String connectorType, String login, String password)
        throws PushAPIException
    {
        // The ping runs before returning, so V3 is returned only if the server answered it.
        try
        {
            PushAPI v3 = new HttpPushAPI(host, port, connectorName, connectorType, login, password);
            v3.ping();
            return v3;
        }
        catch (InvalidCommandErrorException e)
        {
            // Only InvalidCommandErrorException triggers the fallback; other failures propagate.
            // The V2 instance is not pinged before it is returned.
            return new com.dalvaza.papi.helper.http.V2.HttpPushAPI(host, port, connectorName, connectorType, login, password);
        }
    }
        
}
