/* Stand-in for the host platform's interconnector service (a query that one connector sends another). */
package com.dalvaza.connector;

/** A query sent between connectors: the UID of the item it is about. */
public interface Query {
    String getUID();
}
