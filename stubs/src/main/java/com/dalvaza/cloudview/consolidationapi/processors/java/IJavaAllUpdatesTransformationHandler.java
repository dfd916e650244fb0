/* Stand-in for the host platform's consolidation server API (the server is not available here). */
package com.dalvaza.cloudview.consolidationapi.processors.java;

/** What the server offers a transformation processor; the processors here call none of it. */
public interface IJavaAllUpdatesTransformationHandler {
}
