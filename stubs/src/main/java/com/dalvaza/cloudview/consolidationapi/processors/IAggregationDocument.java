/* Stand-in for the host platform's consolidation server API (the server is not available here). */
package com.dalvaza.cloudview.consolidationapi.processors;

import java.util.Collection;
import java.util.List;

/** A document as the consolidation server hands it to an aggregation processor. */
public interface IAggregationDocument {
    String getUri();
    String getType();

    boolean hasMeta(String name);
    /** The first value of the meta, or null. */
    String getMeta(String name);
    /** All values of the meta; empty when it has none. */
    List<String> getMetas(String name);
    Collection<String> getMetaNames();
    /** Replaces the values of the meta. */
    void setMeta(String name, String value);
    void setMeta(String name, List<String> values);

    Collection<String> getPartNames();
    List<byte[]> getParts(String name);
    /** Replaces the parts of that name. */
    void setParts(String name, List<byte[]> parts);
}
