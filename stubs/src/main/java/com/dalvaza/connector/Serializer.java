/* Stand-in for the host platform's interconnector service (query serialization). */
package com.dalvaza.connector;

/** Turns queries into the strings the interconnector queues carry, and back. */
public interface Serializer {
    String serialize(Query query) throws Exception;

    Query deserialize(String queryString) throws Exception;
}
