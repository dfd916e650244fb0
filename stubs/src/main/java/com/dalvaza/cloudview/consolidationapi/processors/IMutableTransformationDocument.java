/* Stand-in for the host platform's consolidation server API (the server is not available here). */
package com.dalvaza.cloudview.consolidationapi.processors;

import java.util.List;

/** A document as the consolidation server hands it to a transformation processor. */
public interface IMutableTransformationDocument {
    boolean hasMeta(String name);
    /** All values of the meta; empty when it has none. */
    List<String> getMetas(String name);
    /** Replaces the values of the meta. */
    void setMeta(String name, List<String> values);

    boolean hasDirective(String name);
    List<String> getDirectives(String name);
}
