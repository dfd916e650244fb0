/* Stand-in for the host platform's consolidation server API (the server is not available here). */
package com.dalvaza.cloudview.consolidationapi.processors.java;

import com.dalvaza.cloudview.consolidationapi.processors.IAggregationDocument;

import java.util.List;

/** What the server offers an aggregation processor: the documents around the processed one. */
public interface IJavaAllUpdatesAggregationHandler {
    /**
     * Follows the path of arc names, separated by '/', from the document; gives one list per way
     * that walks the whole path, holding the documents reached at each step in order.
     */
    List<List<IAggregationDocument>> match(IAggregationDocument document, String path) throws Exception;
}
