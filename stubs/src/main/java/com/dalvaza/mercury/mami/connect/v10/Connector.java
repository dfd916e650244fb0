/* Stand-in for the host platform's connector list (the connectors it declares). */
package com.dalvaza.mercury.mami.connect.v10;

import exa.bee.KeyValue;

/** A connector declared to the platform and the Push API server it pushes to. */
public class Connector {
    public String name;
    public boolean managed;
    protected String pushAPIServer;
    /** The build group its documents go to, and the data model class they get unless they name one. */
    public String buildGroup;
    public String defaultDataModelClass;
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
