/* Stand-in for the host platform's interconnector service (its builder). */
package com.dalvaza.connector;

/** Builds the service of one receiving connector. */
public class InterConnectorServiceBuilderImpl {
    protected String receiverName;
    protected String instanceName;
    protected Serializer serializer;

    public InterConnectorServiceBuilderImpl withReceiverName(String receiverName) {
        this.receiverName = receiverName;
        return this;
    }

    public InterConnectorServiceBuilderImpl withQuerySerializer(Serializer serializer) {
        this.serializer = serializer;
        return this;
    }

    public InterConnectorServiceBuilderImpl withInterconnectorServerInstance(String instanceName) {
        this.instanceName = instanceName;
        return this;
    }

    public InterConnectorService build() {
        return new InterConnectorService(receiverName, instanceName, serializer);
    }
}
