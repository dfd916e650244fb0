/* Stand-in for the host platform's consolidation server API (the server is not available here). */
package com.dalvaza.cloudview.consolidationapi.processors.java;

import com.dalvaza.cloudview.consolidationapi.processors.IAggregationDocument;

/** A processor the server runs on each aggregated document of its type (null: of every type). */
public interface IJavaAllUpdatesAggregationProcessor {
    String getAggregationDocumentType();
    void process(IJavaAllUpdatesAggregationHandler handler, IAggregationDocument document) throws Exception;
}
