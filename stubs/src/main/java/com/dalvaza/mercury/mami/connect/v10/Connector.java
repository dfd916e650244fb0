/* Stand-in for the host platform's connector list (the connectors it declares). */
package com.dalvaza.mercury.mami.connect.v10;

/** A connector declared to the platform and the Push API server it pushes to. */
public class Connector {
    public String name;
    public boolean managed;
    protected String pushAPIServer;

    public Connector() { }

    public Connector(String name, String pushAPIServer) {
        this.name = name;
        this.pushAPIServer = pushAPIServer;
    }

    public String getPushAPIServer() {
        return pushAPIServer;
    }
}
