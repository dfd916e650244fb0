/* Stand-in for the host platform's consolidation server API (the server is not available here). */
package com.dalvaza.cloudview.consolidationapi.processors.java;

import com.dalvaza.cloudview.consolidationapi.processors.IMutableTransformationDocument;

/** A processor the server runs on each pushed document of its type (null: of every type). */
public interface IJavaAllUpdatesTransformationProcessor {
    String getTransformationDocumentType();
    void process(IJavaAllUpdatesTransformationHandler handler, IMutableTransformationDocument document) throws Exception;
}
