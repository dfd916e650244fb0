/*
 * Collects the settings for a push endpoint through chained setters and leaves creating the client
 * to a subclass. Each with method stores its argument in a protected field and returns the same
 * builder, so calls can run in any order and a repeated call overwrites the earlier value. A
 * subclass's build() then reads those fields to create the concrete PushAPI.
 */
package com.dalvaza.papi.helper.http;

import com.dalvaza.papi.helper.Protocol;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.PushAPIVersion;

import java.util.Map;

/**
 * The PAPI type parameter lets build() return the concrete PushAPI subtype without a cast.
 */
public abstract class EndpointBuilder<PAPI extends PushAPI> {

    /** The PAPI version. */
    protected PushAPIVersion version;
    /** The protocol. */
    protected Protocol protocol;
    /** The target host. */
    protected String host;
    /** The target port. */
    protected String port;
    /** The URL prefix. */
    protected String urlPrefix;
    /** The connector name. */
    protected String connectorName;
    /** The expected connector type. */
    protected String connectorType;
    /** The crawler login. */
    protected String login;
    /** The crawler password. */
    protected String password;

    /**
     * Only the reference is kept, so the caller's later changes to the map are still seen when
     * build() runs.
     */
    protected Map<String, String> extraParameters;

    public EndpointBuilder<PAPI> withVersion(PushAPIVersion version) {
        this.version = version;
        return this;
    }

    public EndpointBuilder<PAPI> withProtocol(Protocol protocol) {
        this.protocol = protocol;
        return this;
    }

    public EndpointBuilder<PAPI> withHost(String host) {
        this.host = host;
        return this;
    }

    /**
     * The port is kept as a String, and nothing here parses or checks it.
     */
    public EndpointBuilder<PAPI> withPort(String port) {
        this.port = port;
        return this;
    }

    public EndpointBuilder<PAPI> withUrlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
        return this;
    }

    public EndpointBuilder<PAPI> withConnectorName(String connectorName) {
        this.connectorName = connectorName;
        return this;
    }

    public EndpointBuilder<PAPI> withConnectorType(String connectorType) {
        this.connectorType = connectorType;
        return this;
    }

    public EndpointBuilder<PAPI> withLogin(String login) {
        this.login = login;
        return this;
    }

    public EndpointBuilder<PAPI> withPassword(String password) {
        this.password = password;
        return this;
    }

    public EndpointBuilder<PAPI> withExtraParameters(Map<String, String> extraParameters) {
        this.extraParameters = extraParameters;
        return this;
    }

    /**
     * Any field whose setter was never called is still null here, so the subclass decides whether
     * that is a default or a PushAPIException.
     */
    public abstract PAPI build() throws PushAPIException;
}
