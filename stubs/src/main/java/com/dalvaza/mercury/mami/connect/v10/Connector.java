/* Stand-in for the host platform's connector list (the connectors it declares). */
package com.dalvaza.mercury.mami.connect.v10;

import exa.bee.KeyValue;

/** A connector declared to the platform, the Push API server it pushes to and its configuration. */
public class Connector {
    public String name;
    public boolean managed;
    protected String pushAPIServer;
    /** The configuration: one pair per property, nested pairs for beans and arrays. */
    public KeyValue config = new KeyValue();

    public Connector() { }

    public Connector(String name, String pushAPIServer) {
        this.name = name;
        this.pushAPIServer = pushAPIServer;
    }

    public String getPushAPIServer() {
        return pushAPIServer;
    }

    public void setPushAPIServer(String pushAPIServer) {
        this.pushAPIServer = pushAPIServer;
    }

    public KeyValue getConfig() {
        return config;
    }
}
